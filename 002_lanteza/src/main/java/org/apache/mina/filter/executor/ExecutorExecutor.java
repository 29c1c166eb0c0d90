package org.apache.mina.filter.executor;

public class ExecutorExecutor
{
}
