package jp.co.fenrovex.bsd.ad.sdk.print;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.CipherInputStream;

/**
 * Source from which to obtain image data. Media is resolved by Content Provider
 *
 */
public class PrintDataSource {

	private String source;
	
	private AtomicBoolean enabled = new AtomicBoolean();
	
	private String password;
	
	private Decryptor decryptor;
	
	/**
	 * Create a new enabled source with the given uri.
	 * @param source Uri of the content to print.
	 */
	public PrintDataSource( String source ) {
		this( source, true );
	}
	
	/**
	 * Create a new source with the given uri. Disable to put the print job on hold.
	 * @param source Uri of the content to print.
	 * @param enabled If false the job is on hold.
	 */
	public PrintDataSource( String source, boolean enabled ) {
		this.source = source;
		this.enabled.set( enabled );
	}
	
	/**
	 * Get the source
	 * @return Uri
	 */
	public String getSource() {
		return source;
	}
	
	/**
	 * Set decryption parameters.
	 * @param password Decrypt password.
	 * @param decryptor {@link Decryptor} interface.
	 */
	public void setDecryption( String password, Decryptor decryptor ) {
		if ( password == null || decryptor == null ) {
			throw new IllegalArgumentException( "password and provider cannot be null" );
		}
		
		this.password = password;
		this.decryptor = decryptor;
	}
	
	/**
	 * Enable or disable the source; a disabled source holds the job.
	 * @param enabled the new enabled flag
	 */
	public void setEnabled( boolean enabled ) {
		this.enabled.set( enabled );
	}
	
	/**
	 * Get if decryption was set
	 * @return true if a password was set
	 */
	public boolean hasDecryption() {
		return password != null;
	}
	
	/**
	 * Get decryption password
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Get {@link Decryptor} interface.
	 * @return the decryptor
	 */
	public Decryptor getDecryptor() {
		return decryptor;
	}
	
	/**
	 * Get the enabled flag.
	 * @return the enabled flag
	 */
	public boolean isEnabled() {
		return enabled.get();
	}

	public interface Decryptor {
		
		CipherInputStream decrypt( InputStream input, PrintDataSource source );
	}
}
