package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedObjectTest
{
	// an application instance's shared objects: one object a name; a server-side set and delete each raise the
	// version and reach the slot listeners, which is how the clients' updates are fed
	@Test
	public void setAndDeleteReachTheSlotListeners()
	{
		SharedObjects objects = new SharedObjects();
		SharedObject so = (SharedObject)objects.getOrCreate("chat");
		assertSame(so, objects.getOrCreate("chat"));
		final List<String> events = new ArrayList<String>();
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("set " + slot.getName() + "=" + slot.getData().toString());
			}

			public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("delete " + slot.getName());
			}
		});
		so.setProperty("topic", "hello");
		assertTrue(so.containsSlot("topic"));
		assertEquals("hello", so.getProperty("topic").toString());
		so.deleteSlot("topic");
		assertFalse(so.containsSlot("topic"));
		assertEquals(2, so.getVersion());
		assertEquals("[set topic=hello, delete topic]", events.toString());
	}

	// a shared object made with the persistent constructor takes clients before it has a parent
	@Test
	public void persistentConstructorTakesClientsBeforeAParent()
	{
		assertEquals(0, new SharedObject("chat", false, null).getClients().size());
	}
}
