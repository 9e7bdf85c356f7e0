/* Stand-in for the manager's key helpers. */
package com.dranotix.commoncore.util;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class KeyUtilities
{
	public static Certificate certFromBytes(byte[] b) throws CertificateException
	{
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
	}
}
