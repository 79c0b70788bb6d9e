/*
 * Sends one text line to a TLS server and prints the reply: it registers the key file, opens a
 * client handle, writes the bytes, reads up to 4096 bytes, then closes the handle.
 */
import com.soldedex.starOpenSSL.OpenSSLDate;
import com.soldedex.starOpenSSL.StarOpenSSL;

/** 例子：HOST PORT KEYPATH TEXT */
public class Example {
	public static void main(String[] args) {
		StarOpenSSL.debugEnable(1);
		// The key path is registered here before ClientInit is given the same path.
		StarOpenSSL.ClientRegistSecretKey(args[2]);
		int handle = StarOpenSSL.ClientInit(args[0], Integer.parseInt(args[1]), args[2]);
		OpenSSLDate data = new OpenSSLDate();
		data.setSocket_data((args[3] + "\n").getBytes());
		data.setLen(data.getSocket_data().length);
		StarOpenSSL.WriteClientSocket(handle, data);
		data = StarOpenSSL.ReadClientSocket(handle, 4096, 5000);
		System.out.print(new String(data.getSocket_data()));
		StarOpenSSL.ClientUnInit(handle);
	}
}
