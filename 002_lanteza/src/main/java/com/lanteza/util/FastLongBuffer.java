package com.lanteza.util;

public class FastLongBuffer implements IFastLongBuffer
{
}
