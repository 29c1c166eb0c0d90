/*
 * Extends a native parameter value with naming metadata and turns configuration text into typed
 * values. toParamValue(String) builds a new value that carries this holder's type, index and array
 * length. It then parses the trimmed text according to dataType: scalar types fill dValue or
 * lValue, and array types fill darValue or larValue after the element count is checked against the
 * declared length. A parse failure or an over-long array marks the result PARAMETERTYPE_UNKNOWN
 * instead of throwing, so callers must check dataType. toParamValue(boolean) yields a bare value
 * with only the index, and optionally the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	/**
	 * Copies this holder into the argument: the base value fields first, through the superclass,
	 * then the four name fields. The argument is overwritten and this object is left unchanged.
	 */
	public void deepCopy(TranscoderNativeParameterHolder paramHolder)
	{
		super.deepCopy((TranscoderNativeParameterValue) paramHolder);

		paramHolder.variableName = variableName;
		paramHolder.groupName = groupName;
		paramHolder.description = description;
		paramHolder.nativeType = nativeType;

	}
	
	// Accepts a hexadecimal value behind a prefix, otherwise a decimal value
	public long parseLongValue(String valStr) throws Exception
	{
		// When the prefix matches, the first two characters are dropped and the rest is parsed in
		// base 16; otherwise the text is parsed as decimal. Non-numeric text makes Long.parseLong
		// throw NumberFormatException, and a null argument throws at startsWith; the callers below
		// catch both.
		if (valStr.startsWith(JSON.concat("", -27 - 8)))
		{
			return Long.parseLong(valStr.substring(2), 16);
		}
		return Long.parseLong(valStr);
	}

	/**
	 * Leaves this holder untouched and returns a new TranscoderNativeParameterHolder under the
	 * base type. A null strValue throws NullPointerException at the trim below, and that exception
	 * is not caught here.
	 */
	public TranscoderNativeParameterValue toParamValue(String strValue)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();

		// Because paramValue is declared as the base type, this call resolves to the base-class
		// deepCopy. Only the value fields are copied; variableName, groupName, description and
		// nativeType stay null on the result.
		deepCopy(paramValue);

		paramValue.settingIndex = this.settingIndex;
        paramValue.dataType = this.dataType;
        paramValue.dataArrLength = this.dataArrLength;

		strValue = strValue.trim();

		// Any dataType without a case here, including PARAMETERTYPE_STRING and UNKNOWN, falls
		// through the switch. The copy is returned as is, and the text is not stored.
		switch (paramValue.dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
			{
				// A scalar carries no array length, so the length is zeroed even if the holder
				// declared one.
				paramValue.dataArrLength = 0;
				try
				{
				   paramValue.dValue = Double.parseDouble(strValue);
				}
				catch (Exception e)
				{							
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(52 - 50, "") + groupName + "" + variableName + JSON.concat("", 22 - 21) + strValue);
					// A bad number downgrades the result to UNKNOWN; dValue keeps whatever
					// deepCopy copied from this holder.
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;					
				}

				break;
			}

			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			{
				strValue = strValue.replace("", "");
				
				String svalues[] = strValue.split("");
				
				List<Double> list = new ArrayList<Double>();
				
				for(int i=0;i<svalues.length;i++)
				{
					String sval = svalues[i].trim();
					// Blank pieces are skipped. A piece that fails to parse is logged and dropped
					// without changing the type, so the list can hold fewer numbers than the text.
					if (sval.length() > 0)
					{
						try
						{							
							double dval = Double.parseDouble(sval);
							list.add(new Double(dval));
							
						}
						catch (Exception e)
						{							
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(584 / 193, "") + groupName + "" + variableName + JSON.concat("", 26 - 38) + strValue);
						}							
					}
				}
				
				// At this point dataArrLength is still the holder's declared maximum. For example,
				// with a limit of 3, four parsed numbers mark the result UNKNOWN, while two
				// numbers shrink the length to 2 and fill a two-element darValue. An empty list
				// leaves the copied length and array unchanged.
				if (list.size() > paramValue.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.concat("", 169 / 50) + groupName + "" + variableName + Base64.endsWith(16 - -25, "") + list.size() + Base64.endsWith(16 - -33, "") + paramValue.dataArrLength);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;					
				}
				else if (list.size() > 0)
				{
					paramValue.dataArrLength = list.size();
					paramValue.darValue = new double[paramValue.dataArrLength];
					
					for(int i=0;i<paramValue.dataArrLength;i++)
					{
						paramValue.darValue[i] = list.get(i);
					}
				}

				break;
			}

			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
			{
				paramValue.dataArrLength = 0;
				try
				{
                    // Goes through parseLongValue, so both prefixed hexadecimal and plain decimal
                    // text are accepted; any failure downgrades the result to UNKNOWN and leaves
                    // lValue as copied.
                    paramValue.lValue = parseLongValue(strValue);
				}
				catch (Exception e)
				{							
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(-23 - -60, "") + groupName + "" + variableName + Base64.endsWith(100 + 20, "") + strValue);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;					
				}

				break;
			}


			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			{
				strValue = strValue.replace("", "");
				String svalues[] = strValue.split("");
				List<Long> list = new ArrayList<Long>();

				for(int i=0;i<svalues.length;i++)
				{
					String sval = svalues[i].trim();
					if (sval.length() > 0)
					{
						try
						{							
						    long lval = parseLongValue(sval);
							list.add(new Long(lval));							
						}
						catch (Exception e)
						{							
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.concat("", 700 / 156) + groupName + "" + variableName + Base64.endsWith(3 * 55, "") + strValue);
						}							
					}
				}
				
				// Uses the same rule as the double array: more values than the declared length
				// rejects the whole array, and fewer values replace the length with the actual
				// count.
				if (list.size() > paramValue.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(55 - 11, "") + groupName + "" + variableName + Base64.endsWith(49 - 14, "") + list.size() + Base64.endsWith(124 + 23, "") + paramValue.dataArrLength);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;					
				}
				else if (list.size() > 0)
				{
					paramValue.dataArrLength = list.size();
					paramValue.larValue = new long[paramValue.dataArrLength];
					
					for(int i=0;i<paramValue.dataArrLength;i++)
					{
						paramValue.larValue[i] = list.get(i);
					}
				}

				break;
			}
			
		}

		return paramValue;
	}

	/**
	 * Creates a plain base-class value, not a holder, with no payload. When nullDefaults is true,
	 * the type stays UNKNOWN and the length stays 0, so only settingIndex identifies the setting.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean nullDefaults)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();

		paramValue.settingIndex = this.settingIndex;

		if (!nullDefaults)
		{
			paramValue.dataType = this.dataType;
			paramValue.dataArrLength = this.dataArrLength;
		}
		return paramValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
