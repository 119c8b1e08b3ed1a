package com.torviro.troopim.Helper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Server trust first runs the platform check against the given store. If that fails, it retries
 * with the chain reordered leaf-first. As a last resort it accepts the chain when its leaf
 * certificate is itself stored in the store.
 */
public class CustomTrustManager implements X509TrustManager {

    private final KeyStore trustStore;
    private final TrustManager[] originalTrustManagers;

    /**
     * Default constructor.
     * @param trustStore the KeyStore to use a the TrustStore.
     */
    public CustomTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = trustStore;
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // With a null store the factory falls back to the platform's default trust store, but
        // validateCert would then throw, which ends in the original exception.
        tmf.init(this.trustStore);
        this.originalTrustManagers = tmf.getTrustManagers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
        // Don't need to validate client certificates.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String s) throws CertificateException {
        try{
            // Every manager from the factory must accept the chain; the first rejection jumps to
            // the fallback.
            for(TrustManager tm : this.originalTrustManagers){
                ((X509TrustManager)tm).checkServerTrusted(certs, s);
            }
        }catch(CertificateException e){

            try
            {
                X509Certificate[] orderedChain = reorderCertificateChain(certs);

                if(!Arrays.equals(certs, orderedChain))
                {
                    // The nested call runs the same sequence on the reordered array. Any exception
                    // it throws lands in the catch below, which rethrows the first error.
                    checkServerTrusted(orderedChain, s);
                }
                else
                {
                    // Chain was in right order, this chain cannot be validated
                    // (only check the certificate which is on the device)
                    // Only an exact stored leaf certificate counts here; its alias is looked up,
                    // not a signature path.
                    if(validateCert(certs[0]))
                    {
                        return;
                    }
                    // If we got here, the leaf certificate was not stored
                    throw e;
                }
            }
            catch(Exception ie)
            {
                // Failures during reordering, including a NullPointerException when no root is
                // found, are logged and replaced by the first CertificateException.
                ie.printStackTrace();
                throw e; // keep/throw originial CertificateException
            }

        }

    }

    private boolean validateCert(X509Certificate cert) throws KeyStoreException {
        String alias = trustStore.getCertificateAlias(cert);
        return alias != null;
    }

    /**
     * Places the root last and walks down by issuer name, filling slots from the end. Given
     * [intermediate, leaf, root] the result is [leaf, intermediate, root]. Slots never reached
     * stay null, and the walk stops once slot 0 is filled.
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] chain)
    {
        X509Certificate[] reorderedChain = new X509Certificate[chain.length];
        List<X509Certificate> certificates = Arrays.asList(chain);
        int position = chain.length - 1;
        X509Certificate rootCert = findRootCert(certificates);
        reorderedChain[position] = rootCert;

        X509Certificate cert = rootCert;
        while((cert = findSignedCert(cert, certificates)) != null && position > 0)
        {
            reorderedChain[--position] = cert;
        }

        return reorderedChain;
    }


    private X509Certificate findRootCert(List<X509Certificate> certificates)
    {
        X509Certificate rootCert = null;

        for(X509Certificate cert : certificates)
        {
            X509Certificate signer = findSigner(cert, certificates);
            // Matching uses subject and issuer names only; signatures are not checked. The first
            // certificate whose issuer is absent from the list, or whose first name match is
            // itself, becomes the root. The result is null if none qualifies.
            if(signer == null || signer.equals(cert)) // no signer present, or self-signed
            {
                rootCert = cert;
                break;
            }

        }

        return rootCert;
    }


    private X509Certificate findSignedCert(X509Certificate signingCert,
                                           List<X509Certificate> certificates)
    {
        X509Certificate signed = null;

        for(X509Certificate cert : certificates)
        {
            Principal signingCertSubjectDN = signingCert.getSubjectDN();
            Principal certIssuerDN = cert.getIssuerDN();
            // Excluding signingCert itself keeps a self-signed root from matching its own issuer
            // name.
            if(certIssuerDN.equals(signingCertSubjectDN) && !cert.equals(signingCert))
            {
                signed = cert;
                break;
            }
        }

        return signed;
    }


    private X509Certificate findSigner(X509Certificate signedCert,
                                       List<X509Certificate> certificates)
    {
        X509Certificate signer = null;

        for(X509Certificate cert : certificates)
        {
            Principal certSubjectDN = cert.getSubjectDN();
            Principal issuerDN = signedCert.getIssuerDN();
            if(certSubjectDN.equals(issuerDN))
            {
                signer = cert;
                break;
            }
        }

        return signer;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised.
        return new X509Certificate[0];
    }

}
