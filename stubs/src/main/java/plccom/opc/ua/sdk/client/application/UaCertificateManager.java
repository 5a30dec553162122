/*
 * Creates and reads X.509 certificates and their keys in PKCS#12 keystore files through the JDK's
 * KeyStore, turning any exception into a ServiceResultException. createSelfSignedCertificate
 * generates a 2048-bit RSA pair and signs a certificate whose issuer is its own subject. It stores
 * the certificate and key under the common name as alias. The alias and keystore readers load that
 * same file format with the keystore password.
 */
package plccom.opc.ua.sdk.client.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.transport.security.KeyPair;

/**
 * Stand-in for the OPC UA SDK's certificate manager (no registry serves that library). It does the
 * real keystore work with the JDK's PKCS#12 keystore; BouncyCastle makes the self-signed certificate.
 */
public class UaCertificateManager {

	/**
	 * Makes a self-signed certificate valid for the given days and stores it with its key in a
	 * PKCS#12 file at the path, under the common name as alias.
	 */
	public static KeyPair createSelfSignedCertificate(String path, String commonName, String keystorePassword,
			String keyPassword, int validDays, String organisation) throws ServiceResultException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			java.security.KeyPair keys = generator.generateKeyPair();
			X500Name subject = new X500Name("CN=" + commonName + ", O=" + organisation);
			Date from = new Date();
			Date to = new Date(from.getTime() + validDays * 86400000L);
			X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
					new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(from.getTime()), from, to, subject, keys.getPublic())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(commonName, keys.getPrivate(), keyPassword.toCharArray(), new X509Certificate[] { certificate });
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				store.store(out, keystorePassword.toCharArray());
			}
			return new KeyPair(certificate, keys.getPrivate());
		} catch (Exception e) {
			throw new ServiceResultException(e);
		}
	}

	public static ArrayList<String> GetAliasesFromKeyStore(String path, String keystorePassword) throws ServiceResultException {
		KeyStore store = load(path, keystorePassword);
		try {
			return new ArrayList<String>(Collections.list(store.aliases()));
		} catch (Exception e) {
			throw new ServiceResultException(e);
		}
	}

	/**
	 * Reads a DER encoded certificate, which holds no private key.
	 */
	public static KeyPair getCertificate(String path, String password) throws ServiceResultException {
		try (InputStream in = new FileInputStream(path)) {
			return new KeyPair((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in), null);
		} catch (Exception e) {
			throw new ServiceResultException(e);
		}
	}

	public static KeyPair getCertificateFromKeystore(String path, String alias, String keystorePassword, String keyPassword)
			throws ServiceResultException {
		KeyStore store = load(path, keystorePassword);
		try {
			PrivateKey key = (PrivateKey) store.getKey(alias, keyPassword.toCharArray());
			return new KeyPair((X509Certificate) store.getCertificate(alias), key);
		} catch (Exception e) {
			throw new ServiceResultException(e);
		}
	}

	private static KeyStore load(String path, String keystorePassword) throws ServiceResultException {
		try (InputStream in = new FileInputStream(path)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, keystorePassword.toCharArray());
			return store;
		} catch (Exception e) {
			throw new ServiceResultException(e);
		}
	}
}
