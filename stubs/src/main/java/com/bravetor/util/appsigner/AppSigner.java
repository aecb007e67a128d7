/*
 * Stand-in for the platform's signing library, which no registry serves. It signs with java.security, in a plain
 * format of its own: a ZIP that holds the Feature, its Application Descriptor, the signer's certificate and a
 * signature over the three.
 */
package com.bravetor.util.appsigner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Signs a Feature with a private key, and verifies a signed Feature.
 */
public final class AppSigner {

    /** Entry of the signed Feature that holds the Feature itself. */
    private static final String FEATURE_ENTRY = "application.fo";
    /** Entry of the signed Feature that holds the Application Descriptor, as properties. */
    public static final String DESCRIPTOR_ENTRY = "application.properties";
    private static final String CERTIFICATE_ENTRY = "certificate.der";
    private static final String SIGNATURE_ENTRY = "signature";

    private final PrivateKey privateKey;
    private final Certificate certificate;

    private AppSigner(PrivateKey privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * Loads the signing key and its certificate from a keystore file.
     *
     * @param keyPassword
     *            the password of the key entry, or null to use the keystore password.
     */
    public static AppSigner fromKeyStoreFile(String keyStoreType, Path keyStore, String keyStorePassword, String alias,
            String keyPassword) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(keyStoreType);
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, keyStorePassword.toCharArray());
        }
        Key key = store.getKey(alias, (keyPassword == null ? keyStorePassword : keyPassword).toCharArray());
        if (!(key instanceof PrivateKey)) {
            throw new UnrecoverableKeyException("No private key under the alias " + alias + " in " + keyStore);
        }
        return new AppSigner((PrivateKey) key, store.getCertificate(alias));
    }

    /**
     * Writes the signed Feature of the given Feature, with an Application Descriptor of the given id and version.
     */
    public void sign(Path feature, String applicationId, String applicationVersion, Path signedFeature)
            throws GeneralSecurityException, IOException {
        byte[][] parts = {
            Files.readAllBytes(feature),
            ("id=" + applicationId + "\nversion=" + applicationVersion + "\n").getBytes(StandardCharsets.UTF_8),
            this.certificate.getEncoded()
        };
        Signature signature = Signature.getInstance(algorithm(this.privateKey.getAlgorithm()));
        signature.initSign(this.privateKey);
        update(signature, parts);

        Files.createDirectories(signedFeature.toAbsolutePath().getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(signedFeature))) {
            String[] names = { FEATURE_ENTRY, DESCRIPTOR_ENTRY, CERTIFICATE_ENTRY };
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(parts[i]);
            }
            out.putNextEntry(new ZipEntry(SIGNATURE_ENTRY));
            out.write(signature.sign());
        }
    }

    /**
     * Checks the signature of a signed Feature against the certificate it holds.
     *
     * @throws SignatureException
     *             if the content does not match the signature.
     */
    public static void verify(Path signedFeature) throws GeneralSecurityException, IOException {
        try (ZipFile zip = new ZipFile(signedFeature.toFile())) {
            byte[] certificateBytes = read(zip, CERTIFICATE_ENTRY);
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateBytes));
            Signature signature = Signature.getInstance(algorithm(certificate.getPublicKey().getAlgorithm()));
            signature.initVerify(certificate);
            update(signature, read(zip, FEATURE_ENTRY), read(zip, DESCRIPTOR_ENTRY), certificateBytes);
            if (!signature.verify(read(zip, SIGNATURE_ENTRY))) {
                throw new SignatureException("The signature of " + signedFeature + " does not match its content");
            }
        }
    }

    private static String algorithm(String keyAlgorithm) {
        return "SHA256with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
    }

    /** Each part is preceded by its length, so that no byte can move from one part to another. */
    private static void update(Signature signature, byte[]... parts) throws SignatureException {
        for (byte[] part : parts) {
            signature.update(ByteBuffer.allocate(Integer.BYTES).putInt(part.length).array());
            signature.update(part);
        }
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException(zip.getName() + " has no entry " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }
}
