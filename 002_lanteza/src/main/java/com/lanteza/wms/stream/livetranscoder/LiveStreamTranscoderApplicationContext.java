/*
 * Mutable holder of three transcoder strings, a template name, a profile folder and a template
 * folder, bound at construction to one application instance.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * An application instance's transcoder settings (template name, profile and template folders) from Application.xml.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * All three strings start null and stay null until their setters run; the setters store values
	 * as given, with no checks.
	 */
	private String templateName = null;
	private String profileDir = null;
	private String templateDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
}
