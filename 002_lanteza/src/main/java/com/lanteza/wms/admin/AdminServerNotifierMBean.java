package com.lanteza.wms.admin;

// the management interface of AdminServerNotifier: it only sends notifications
public interface AdminServerNotifierMBean
{
}
