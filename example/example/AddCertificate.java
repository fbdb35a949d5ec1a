package example;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SecurityOps;
import com.wm.app.tn.security.CertData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Adds a self-signed certificate and its private key as the "sign" certificate set of an owner,
 * then prints the set that the owner now signs with.
 */
public class AddCertificate {

    public static void main(String[] args) throws Exception {
        // Three arguments are required: the owner id, the certificate file and the key file. A
        // shorter list exits with status 2.
        if (args.length < 3) {
            System.err.println("usage: AddCertificate OWNER_ID CERTIFICATE_FILE(PEM or DER) PKCS8_KEY_FILE(PEM or DER)");
            System.exit(2);
        }
        // The X.509 factory reads PEM or DER, and getEncoded turns either into DER bytes.
        byte[] cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(args[1])))).getEncoded();
        byte[] key = Files.readAllBytes(Paths.get(args[2]));
        String pem = new String(key, StandardCharsets.US_ASCII);
        // PEM is recognised only by a leading "-----BEGIN". Anything else is used as it stands, as
        // DER.
        if (pem.startsWith("-----BEGIN")) {
            // The regex drops the BEGIN and END lines, and the MIME decoder skips the line breaks
            // between the Base64 lines.
            key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        }

        CertData data = new CertData(null, args[0], null, "sign", new byte[][] { cert }, key);
        SecurityOps.insertCertificateData(data, false);
        try (Connection conn = Datastore.getConnection()) {
            System.out.println(SecurityOps.getCertificateData(conn, args[0], null, "sign"));
        }
    }
}
