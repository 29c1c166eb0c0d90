package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import org.junit.Test;

public class ModuleFunctionsTest
{
	public static class CountingModule
	{
		public int calls = 0;
		public String lastArg = null;

		public void doSomething(IClient client, RequestFunction function, AMFDataList params)
		{
			calls++;
			lastArg = params.getString(3);
		}
	}

	public static class NoDefaultConstructor extends CountingModule
	{
		public NoDefaultConstructor(int x)
		{
		}
	}

	private static ModuleFunction bind(Object module, String name) throws Exception
	{
		return new ModuleFunction(module.getClass(), module.getClass().getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class), name, module);
	}

	// a command a client sends by name runs the module method of that name; the last module added wins
	@Test
	public void invokeCallsTheModuleMethodByName() throws Exception
	{
		CountingModule first = new CountingModule();
		CountingModule second = new CountingModule();
		ModuleFunctions functions = new ModuleFunctions();
		functions.add("doSomething", bind(first, "doSomething"));
		functions.add("doSomething", bind(second, "doSomething"));

		AMFDataList params = new AMFDataList();
		params.add("doSomething");
		params.add(2.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add("hello");

		assertTrue(functions.invoke("doSomething", null, new RequestFunction(), params));
		assertEquals(0, first.calls);
		assertEquals(1, second.calls);
		assertEquals("hello", second.lastArg);

		// the module before it is reached through invokePrevious
		assertTrue(functions.invokePrevious("doSomething", second, null, new RequestFunction(), params));
		assertEquals(1, first.calls);

		assertFalse(functions.invoke("notThere", null, new RequestFunction(), params));
	}

	// a component whose class can't be made is not run and the call is not taken as done (the name's
	// separator is hidden and reads "", so "abc" names component "a", instance "b", function "c")
	@Test
	public void componentThatCannotBeMadeIsNotInvoked() throws Exception
	{
		ModuleFunctions functions = new ModuleFunctions();
		functions.addComponentClass("a", NoDefaultConstructor.class.getName());
		functions.addComponentFunction("a", "c", new ModuleFunction(NoDefaultConstructor.class, NoDefaultConstructor.class.getMethod("doSomething", IClient.class, RequestFunction.class, AMFDataList.class), "c", null));

		assertFalse(functions.invokeComponent("abc", null, new RequestFunction(), new AMFDataList()));
	}
}
