/*
 * Supplies the key pair for a certificate type. If ServerConfig names a certificate path, the
 * keystore and key passwords stored there are decrypted with the shared AES cipher and that file
 * is loaded. Otherwise a .p12 file for that type in the program data "certificates" folder is used
 * with fixed passwords. loadCertificate creates a self-signed certificate when the file is
 * missing; otherwise it reads the first alias of a .der, .p12 or .pfx file. Failures are logged,
 * and the result is then null.
 */
package de.obrario.quickhmi.servercommons;

import de.obrario.quickhmi.servercommons.enums.CertificateType;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.transport.security.KeyPair;

import plccom.opc.ua.sdk.client.application.UaCertificateManager;

public abstract class CertificateProvider 
{
    /**
     * Shared by every call and used only to decrypt the passwords read from ServerConfig.
     */
    private static AesCipher cipher = new AesCipher(CipherKeys.key, CipherKeys.iv);
    
    public static KeyPair loadOrCreateCertificate(CertificateType certificateType)
    {
        KeyPair certificate = null;
        
        ServerConfig cfg = ServerConfig.getInstance();
        if (cfg.getCertificatePath(certificateType) != null)
        {
            try
            {
                // The catch covers any exception, decryption failures included, and leaves
                // certificate null.
                certificate = CertificateProvider.loadCertificate(cfg.getCertificatePath(certificateType), cipher.decrypt(cfg.getKeystorePassword(certificateType)), cipher.decrypt(cfg.getKeyPassword(certificateType)), null);
            }
            catch (Exception e)
            {
                LogManager.getLogger().warn("Couldn't load or create SSL certificate (" + cfg.getCertificatePath(certificateType) + ").");
                e.printStackTrace();
            }
        }
        else
        {
            // For a type whose toString gives X, the path is
            // <programData>/certificates/QuickHMI_X.p12, so each type gets its own file.
            File cert = new File(Paths.get(ServerUtils.getProgramDataDir(), "certificates").toFile(), "QuickHMI_" + certificateType.toString() + ".p12");
            try
            {
                // Only ServiceResultException is caught on this path; other exceptions reach the
                // caller.
                certificate = CertificateProvider.loadCertificate(cert.getAbsolutePath(), "CHANGE_ME", "CHANGE_ME", null);
            }
            catch (ServiceResultException e)
            {
                LogManager.getLogger().warn("Couldn't load or create default SSL certificate (" + cert.getAbsolutePath() + ").");
                e.printStackTrace();
            }
        }

        return certificate;
    }	

    @SuppressWarnings("unchecked")
    public static KeyPair loadCertificate(String certificateFileName, String keystorePassword, String password, String certificateType) throws ServiceResultException 
    {
        KeyPair certificate = null;

        File keyStore=new File(certificateFileName);
        // A missing path, or one that is a directory, leads to creating a new certificate at that
        // path.
        if (!keyStore.isFile()) 
        {
            // create new Certificate and use it
            certificate=UaCertificateManager.createSelfSignedCertificate(certificateFileName, "QuickHMISelfSigned", keystorePassword,password, 14600,"Example Company");
        }
        else
        {
            ArrayList<String> aliases=UaCertificateManager.GetAliasesFromKeyStore(certificateFileName, keystorePassword);
            // An empty keystore only logs a warning and returns null.
            if (aliases.size() > 0) 
            {
                // The extension is compared in lower case, so "SERVER.PFX" is treated as .pfx; any
                // other extension throws.
                if (certificateFileName.toLowerCase().endsWith(".der")) 
                    certificate=UaCertificateManager.getCertificate(certificateFileName, keystorePassword);
                else if (certificateFileName.toLowerCase().endsWith(".p12") || certificateFileName.toLowerCase().endsWith(".pfx")) 
                    certificate = UaCertificateManager.getCertificateFromKeystore(certificateFileName, aliases.get(0), keystorePassword,password);
                else 
                {
                    throw new ServiceResultException("current Certificate format not supported. Please use only *.der, *.p12 or *.pfx certificates or use function getCertificateFromKeystore");
                }
            }
            else 
                LogManager.getLogger().warn("Couldn't load certificate from keystore. Keystore doesn't contains certificates.");
        }
        return certificate;
    }
}
