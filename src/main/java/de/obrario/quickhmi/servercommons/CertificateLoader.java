/*
 * Returns an OPC UA key pair for a client certificate file, or a new self-signed one when no file
 * is there. Loading the class first builds an AesCipher from the key and IV in CipherKeys and
 * keeps no reference to it.
 */
package de.obrario.quickhmi.servercommons;

import java.io.File;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.transport.security.KeyPair;

import plccom.opc.ua.sdk.client.application.UaCertificateManager;

public abstract class CertificateLoader {

    static {
        new AesCipher(CipherKeys.key, CipherKeys.iv);
    }
    
    public static KeyPair loadCertificate(String certificatePath,String keyStorePassword, String keyPassword,String aliasName) throws ServiceResultException
    {
          
          // isFile is false both for a missing path and for a directory, so both cases return the
          // self-signed result.
          if(!new File(certificatePath).isFile())
          {
              // Ensure a certificate exists for the client
              return UaCertificateManager.createSelfSignedCertificate(certificatePath, "QuickHMISelfSigned", keyStorePassword, keyPassword, 40*365,"Example Organization");
          }
          
          ArrayList<String> aliases = UaCertificateManager.GetAliasesFromKeyStore(certificatePath, keyStorePassword);
          // A keystore with no aliases logs a warning and falls through to return null, before the
          // extension is checked.
          if (aliases.size() > 0)
          {
              // Extensions are compared in lower case, so ".DER", ".P12" or ".PFX" also match.
              if (certificatePath.toLowerCase().endsWith(".der"))
              {
                  return UaCertificateManager.getCertificate(certificatePath, keyStorePassword);
              }
              else if (certificatePath.toLowerCase().endsWith(".p12") || certificatePath.toLowerCase().endsWith(".pfx"))
              {
                 // Get the first alias in the PKCS12 file
                  return UaCertificateManager.getCertificateFromKeystore(certificatePath, aliases.get(0), keyStorePassword, keyPassword);
                  
              }
              else
                  throw new ServiceResultException("current Certificate format not supported. Please use only *.der, *.p12 or *.pfx certificates or use function getCertificateFromKeystore");

          }
          else
              LogManager.getLogger().warn("Couldn't load certificate from keystore. Keystore doesn't contains certificates.");
          
          // Reached only when the keystore lists no aliases, so callers must handle null.
          return null;
    }
      
}
