/* Stand-in for the manager's credential manager: a singleton only (it holds no certificates). */
package com.dranotix.manager.core.general;

public class CredentialManager
{
	private static final CredentialManager instance = new CredentialManager();

	private CredentialManager()
	{
	}

	public static CredentialManager getInstance()
	{
		return instance;
	}
}
