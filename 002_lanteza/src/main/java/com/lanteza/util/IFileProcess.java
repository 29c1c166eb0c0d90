package com.lanteza.util;

public interface IFileProcess
{
}
