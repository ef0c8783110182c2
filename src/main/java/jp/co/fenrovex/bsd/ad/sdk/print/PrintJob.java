/*
 * Prints a list of sources on the printer over a Port9100Socket from a background PrintStarter
 * thread, while a StatusPoller thread queries job status over separate CHMPSocket control
 * connections. start() needs state 1 and the static running flag, so only one job of any instance
 * runs at a time. sendPages sends the start job command and then waits on lock until the poller
 * stores the printer-assigned job number in jobIdValue. It then sends the configuration steps and
 * each page's configuration and image, ends the job, and waits until the poller marks the result.
 * The threads share the volatile flags, the jobId-keyed maps and pagesReported; cancel() only sets
 * flags and wakes the waiter, and every loop checks cancelled.
 */
package jp.co.fenrovex.bsd.ad.sdk.print;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.CipherInputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.encoding.Charsets;
import jp.co.fenrovex.bsd.ad.sdk.core.network.CHMPSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.DeviceSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.Port9100Socket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CountdownTimer;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Logger;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetUtils;
import jp.co.fenrovex.bsd.ad.sdk.core.util.WakeLockHolder;

public class PrintJob extends ProtocolHandler {
	
	/**
	 * Written as a zero-length write every 15 seconds while sendPages waits for the job result
	 * after the end job command.
	 */
	private final static byte[] EMPTY_BYTES = new byte[] {};
	
	/**
	 * Volatile because the PrintStarter thread, the StatusPoller thread and the thread calling
	 * cancel() read and write them; started is what lets the poller query the printer, and
	 * cancelSent keeps the cancel or end job command from being sent twice.
	 */
	private volatile boolean stopRequested, cancelled, started, hasError, cancelSent, duplex;
	
	/**
	 * Monitor that startJob waits on for the job number; the poller and cancel() notify it, and
	 * every update of pagesReported happens while holding it.
	 */
	private final Object lock = new Object();
	
	/**
	 * jobId is a fresh random UUID for each sendPages call and is the key into both maps;
	 * supportCode holds the support code of the latest status response and is returned by
	 * getErrorMessage.
	 */
	private String jobId, supportCode;

	/**
	 * Count of pages already passed to onPageDone; it only rises under lock, so each page number
	 * is reported once and in increasing order.
	 */
	private int pagesReported;
	
	private StatusPoller poller;
	
	private final CLSSMakeCommand command = new CLSSMakeCommand();
	
	private PrintListener listener;
	
	/**
	 * Static, so it is shared by all instances; PrintStarter clears it on every exit path,
	 * including a thrown RuntimeException or Error.
	 */
	private static AtomicBoolean running = new AtomicBoolean();
	
	/**
	 * Printer-assigned job number; 0 until the poller parses a positive jobID, and that 0 is also
	 * what the status request carries until then.
	 */
	private AtomicInteger jobIdValue = new AtomicInteger( 0 );
	
	/**
	 * Set true when the job number is assigned and false when a status response has a non-zero
	 * result; sendPages' final wait ends on false.
	 */
	private Map<String,Boolean> resultOk = new HashMap<String,Boolean>();
	
	/**
	 * False until the printer assigns a number; the poller uses it to tell the first good response
	 * (parse the number) from later ones (evaluate status).
	 */
	private Map<String,Boolean> jobIdAssigned = new HashMap<String,Boolean>();

	public PrintJob( PrintJob2 job ) {
		super( job );
	}
	
	/**
	 * Returns 0 only when, after the end job command, the poller marks the result and the state is
	 * not 7; every other path returns -1.
	 */
	private int sendPages( Port9100Socket socket, List<PrintDataSource> srcList ) {
		int res = -1;
		
		try {
			
			PrintJob2 job = getJob();
			
			jobId = UUID.randomUUID().toString();
			
			jobIdAssigned.put( jobId, false );
			
			jobIdValue.set( 0 );
			
			// Blocks until the poller supplies a positive job number or the job is cancelled or
			// errors; a non-positive result goes to the catch below.
			int jobNumber = startJob( socket, job.getPageLimit(), job.getTimeout() );

			if( jobNumber <= 0 )
			{
				throw new CLSS_Exception();
			}
			
			if( cancelled )
			{
				return res; 
			}
			
			setState( 2 );
				
			int mode = job.getSettings().getDuplexMode();
			
			// Only duplex modes 19 and 20 set duplex, which selects the page finishing values and
			// the job quality sent later.
			duplex = ( mode == 19 || mode == 20 );
			
			boolean isAutomaticDuplexPrint = duplex && job.getQuality() != 0;
			
			// JOB_CONFIGURATION is sent only for preview jobs or duplex jobs with a non-zero
			// quality, while NS_CONFIGURATION is always sent.
			if( job.isPreview() || isAutomaticDuplexPrint )
			{
				sendJobStep( socket, JOB_CONFIGURATION, jobNumber );

				if( cancelled )
				{
					return res;
				}
			}
			
			sendJobStep( socket, NS_CONFIGURATION, jobNumber );
			
			if( cancelled )
			{
				return res; 
			}
			
			// With an odd count and duplex support a blank source is appended to the caller's
			// list, so 3 files become 4 sources; sendImage turns its empty uri into a white page.
			if( srcList.size() % 2 == 1 && supportsDuplex() )
			{
				// fill empty page
				srcList.add( new PrintDataSource( "" )  );
			}

			// The outer loop repeats the whole list once per copy and the inner loop sends sources
			// from last to first.
			int pageCount = job.getSettings().getCopies();
			
			while( pageCount-- > 0 )
			{
				for( int j = srcList.size() - 1; j >= 0; j-- )
				{
					if( cancelled )
					{
						return res; 
					}
					
					// a disabled source holds the job until it is enabled
					while( srcList.get( j ).isEnabled() == false )
					{
						NetUtils.sleepShort();
						
						if( cancelled )
						{
							return res; 
						}
					}
				
					// hasNextPage is false only for the last page sent: with 2 copies and 2
					// sources the calls pass true, true, true, false.
					sendPageConfiguration( socket, jobNumber, pageCount != 0 || j != 0 );
					
					sendImage( socket, jobNumber, srcList.get( j ) );
					
					if( cancelled )
					{
						return res; 
					}
				}
			}
			
			sendEndJob( socket, jobNumber );
			
			// After the end job command this loop waits for the poller with no time limit of its
			// own, leaving only on cancel or a marked result.
			CountdownTimer timer = new CountdownTimer( 15 * 1000 );
			
			while( true )
			{
				if( cancelled )
				{
					return res; 
				}
				else if( resultOk.get( jobId ) == false )
				{
					started = false;
					return getState() != 7 ? 0 : -1;
				}
				
				if( timer.restartIfExpired() )
				{
					if( socket.write( EMPTY_BYTES, 0, EMPTY_BYTES.length ) != EMPTY_BYTES.length )
					{
						Logger.error( "" );
					}
				}
				
				NetUtils.sleepShort();
			}
		}
		catch( CLSS_Exception ex )
		{
			Logger.error( "" );
			
			// Code 5, which the poller sets on status detail 7, is kept instead of being replaced
			// by the generic failure code.
			if( getCode() != 5 )
			{
				setStateAndCode( 7, 6 );
			}
			
			cancelled = true;
		}
		
		return res;
	}
	
	/**
	 * Retries opening until the socket returns 0 or the job is cancelled, returning 0 or -1. A -1
	 * status sets state 6 code 1 only once every 60 seconds of failure, while any other failure
	 * sets state 7 code 6 on every try. Between tries it waits five 100 ms slices, checking
	 * cancelled in each.
	 */
	private int openConnection( DeviceSocket socket, String hostName )
	{
		if( socket == null )
		{
			throw new IllegalArgumentException( "socket cannot be null" );
		}

		CountdownTimer timer = new CountdownTimer( 60 * 1000 );
		
		while( true ) 
		{
			int status = socket.open( hostName );
			
			if( status == 0 ) {
				return status;
			}
			
			if( status == -1 ) {
				if( timer.restartIfExpired() ) {
					setStateAndCode( 6, 1 );
				}
			} else {
				setStateAndCode( 7, 6 );
			}
			
			for( int i=0; i<5; i++ ) 
			{
				if( cancelled ) {
					return -1;
				}
				
				NetUtils.sleepMillis( 100 );
			}
		}
	}
	
	/**
	 * Returns null only when openConnection gave up because the job was cancelled.
	 */
	private Port9100Socket createSocket( String hostName ) {
		Port9100Socket s = new Port9100Socket();
		
		if( openConnection( s, hostName ) != 0 ) {
			return null;
		}
		
		return s;
	}
	
	/**
	 * Loops because a write may send fewer bytes than asked, advancing offset until all bytes are
	 * out; failure marks the job failed and cancelled instead of throwing.
	 */
	private void sendEndJob( Port9100Socket socket, int jobNumber ) 
	{
		try 
		{
			String cmd = command.getEndJob( 0, jobNumber );
			
			byte[] bytes = NetUtils.toBytes( cmd );
			
			if( bytes == null)
			{
				throw new Exception( "" );
			}
			
			int offset = 0;
			
			while( offset < bytes.length ) {
				
				int written = socket.write( bytes, offset, bytes.length - offset );
				
				if( written >= 0 ) 
				{
					offset += written;
				} 
				else 
				{
					Logger.error( "" );
					throw new Exception( "" );
				}
			}
		} 
		catch ( Exception ex ) 
		{
			setStateAndCode( 7, 6 );
			cancelled = true;
		}
	}
	
	/**
	 * Works in two phases: it first reads the whole source to learn its byte count for the data
	 * header, then reopens it and streams the bytes. An empty uri becomes a white 100 by 100
	 * ARGB_8888 bitmap whose raw pixels, 4 bytes each, are sent instead.
	 */
	private void sendImage( Port9100Socket socket, int jobNumber, PrintDataSource src ) {
		
		CipherInputStream decryptStream = null;
		InputStream imgStream = null;
		int size = 0;
		boolean ex1occured = false;
		
		try {
			
			String dataSource = src.getSource();
		
			if( dataSource.equals( "" ) ) {
				
				Bitmap bm = Bitmap.createBitmap( 100, 100, Bitmap.Config.ARGB_8888 );
				
				// all-white 
				bm.eraseColor( Color.argb( 255, 255, 255, 255 ) );

				// buffer for the raw pixels
				ByteBuffer dst = ByteBuffer.allocate( bm.getHeight() * bm.getRowBytes() );

				bm.copyPixelsToBuffer( dst );

				imgStream = new ByteArrayInputStream( dst.array() );
				
				size = imgStream.available();
				
			} else {
			
				ContentResolver cr = getJob().getContext().getContentResolver();
				
				imgStream = cr.openInputStream( Uri.parse( dataSource ) );
				
				if( imgStream == null ) {
					Logger.error( "" );
					throw new Exception( "" );
				}
				
				if( src.hasDecryption() ) 
				{
					// Decrypted length can differ from the stored length, so the size is counted
					// by reading every decrypted byte; both streams are then closed and the
					// decryptor is asked for a fresh stream over a reopened input.
					decryptStream = src.getDecryptor().decrypt( imgStream, src );
					
					if( decryptStream == null ) {
						Logger.error( "" );
						throw new Exception( "" );
					}
					
					// determine size
					while( true ) {
						int b = decryptStream.read();
						if( b > -1 ) {
							size++;
						} else {
							break;
						}
					}

					decryptStream.close();
					decryptStream = null;
					
					imgStream.close();
					imgStream = null;
					
					// re-open
					imgStream = cr.openInputStream( Uri.parse( dataSource ) );
					
					if( imgStream == null ) {
						Logger.error( "" );
						throw new Exception( "" );
					}
					
					decryptStream = src.getDecryptor().decrypt( imgStream, src );
					
					if( decryptStream == null ) {
						Logger.error( "" );
						throw new Exception( "" );
					}
				} 
				else 
				{
					// determine size, then re-open
					byte[] countBuffer = new byte[4096];
					int count;
					while( ( count = imgStream.read( countBuffer ) ) > -1 ) {
						size += count;
					}
					imgStream.close();
					imgStream = cr.openInputStream( Uri.parse( dataSource ) );
					
					if( imgStream == null ) {
						Logger.error( "" );
						throw new Exception( "" );
					}
				}
			}
		}
		catch ( Exception ex )
		{
			// On any failure in the first phase nothing has been written for this page, so the
			// streams are closed and the method returns before sending a header.
			Logger.error( ex.toString() );
			
			// a page that cannot be read fails the job, as a failed send does below
			setStateAndCode( 7, 6 );
			cancelled = true;
			
			if( decryptStream != null ) {
				try {
					decryptStream.close();
				} catch ( IOException ex2 ) {
					Logger.error( ex2.toString() );
				}
			}
			
			if( imgStream != null ) {
				try {
					imgStream.close();
				} catch ( IOException ex2 ) {
					Logger.error( ex2.toString() );
				}
			}
			
			return;
		}
		
		try {
			
			// The header carries the size counted above, so the bytes streamed below must match
			// it.
			if( sendJpegHeader( socket, jobNumber, size, getJob().getCopies() ) == false ) 
			{
				Logger.error( "" );
				throw new Exception( "" );
			}
			
			byte[] bytes = new byte[4096];
			
			// while sending printdata do not use a obvious cpu oriented loop
			CountdownTimer timer = new CountdownTimer( 1000 );
			
			while(true) {
				
				int read = 0;
				
				if( cancelled ) 
				{
					ex1occured = true;
					throw new Exception( "" );
				}
				
				// Sleeps briefly once per second so a long transfer yields the CPU.
				if( timer.restartIfExpired() ) 
				{
					NetUtils.sleepShort();
				}
				
				if( decryptStream == null ) {
					read = imgStream.read( bytes );
				} else {
					read = decryptStream.read( bytes );
				}
				
				if( read <= 0 ) {
					break;
				}
				
				
				int offset = 0;
				int written = 0;
				
				do
				{
					written = socket.write( bytes, offset, read - offset );
					
					if( written >= 0 ) 
					{
						offset += written;
					} 
					else 
					{
						Logger.error( "" );
						throw new Exception( "" );
					}
					
				} while( offset < read );
			}
			
		} 
		catch ( Exception ex )
		{
			// ex1occured marks an exit caused by cancellation, which must not overwrite the state
			// with the generic failure.
			if( ex1occured == false )
			{
				setStateAndCode( 7, 6 );
			}
			
			cancelled = true;
		}
		finally
		{
			try 
			{
				// imgStream is always set here, since the first phase returns on every failure.
				imgStream.close();
				
				if( decryptStream != null ) {
					decryptStream.close();
				}
			} 
			catch ( IOException ex )
			{
				Logger.error( ex.toString() );
			}
		}
	}
	
	/**
	 * Page finishing uses the job priority only for simplex pages with another page after them,
	 * and duplex finishing uses the orientation for every duplex page; when both are 0 no command
	 * is sent.
	 */
	private void sendPageConfiguration( Port9100Socket socket, int jobNumber, boolean hasNextPage ) throws CLSS_Exception {
		
		PrintJob2 job = getJob();
		
		int pageFinishing = !duplex && hasNextPage ? job.getPriority() : 0;
		int duplexFinishing = duplex ? job.getOrientation() : 0;
		
		if( pageFinishing != 0 || duplexFinishing != 0 ) {
		
			String cmd = command.getSetPageConfiguration( jobNumber, pageFinishing, duplexFinishing );
			
			byte[] bytes = cmd.getBytes( Charsets.UTF8 );
			
			if( socket.write( bytes, 0, bytes.length ) >= 0 ) {
				
				// success
				
			} else {
				
				Logger.error( "" );
				throw new CLSS_Exception();
			}
		}
	}

	/**
	 * Returns false on a write failure or cancellation without changing the state; sendImage then
	 * fails the page. Copies equal to 2 selects the plain JPEG send command, any other value the
	 * per-page one.
	 */
	private boolean sendJpegHeader( Port9100Socket socket, int jobNumber, int length, int copies )
	{
		boolean result = false;
		
		try 
		{
			String msg = copies == 2
					? command.getSendDataJPEG( jobNumber, length )
					: command.getSendDataJPEGPAGE( jobNumber, length );
			
			int offset = 0;
			byte[] msgBytes = msg.getBytes( Charsets.UTF8 );
			
			do {
				
				int written = socket.write( msgBytes, offset, msgBytes.length - offset );
				
				if( written >= 0 ) 
				{
					// ok
				} 
				else
				{
					Logger.error( "" );
					throw new Exception( "" );
				}
				
				if( cancelled ) 
				{
					throw new Exception( "" );
				}
				
				offset += written; 
				
			} while( offset < msgBytes.length );
			
			result = true;
		}
		catch ( Exception ex ) 
		{
			Logger.error( ex.toString() );
		}
		
		return result;
	}
	
	private void startStatusPoller( String address )
	{
		poller = new StatusPoller( address );
		poller.start();
	}
	
	/**
	 * Step numbers for sendJobStep; an unknown step throws CLSS_Exception.
	 */
	private static final int MODESHIFT = 1;
	private static final int END_JOB = 2;
	private static final int JOB_CONFIGURATION = 3;
	private static final int NS_CONFIGURATION = 4;
	
	private void sendJobStep( Port9100Socket socket, int step, int jobNumber ) throws CLSS_Exception {
		
		PrintJob2 job = getJob();
		
		String cmd = null;
		
		switch( step ) {
		
		case MODESHIFT:
			cmd = command.getModeShift( 0, jobNumber, "1" );
			break;
			
		case END_JOB:
			cmd = command.getEndJob( 0, jobNumber );
			break;
			
		case JOB_CONFIGURATION: {
			
			// The timestamp is sent only for preview jobs and the quality only for duplex jobs;
			// otherwise null and 0 are passed.
			String stamp = job.isPreview() ? currentTimestamp() : null; 
			
			int quality = duplex ? job.getQuality() : 0;
			
			cmd = command.getSetJobConfiguration( jobNumber, stamp, quality );
			
		} break;
		
		case NS_CONFIGURATION:
			cmd = command.getSetConfigurationNS( 
					job.toPrintSettingsInfo(), jobNumber, job.getJobName() );
			break;
			
		default:
			throw new CLSS_Exception();
		}
		
		byte[] bytes = cmd.getBytes( Charsets.UTF8 );
		
		if( socket.write( bytes, 0, bytes.length ) >= 0 ) {
			
			// success
			
		} else {
			
			Logger.error( "" );
			throw new CLSS_Exception();
		}
	}

	/**
	 * Formats the current local time as 14 digits, such as 20240101093000 for 09:30:00;
	 * Locale.ENGLISH keeps them ASCII.
	 */
	private String currentTimestamp() {
		Date date = new Date();
		return new SimpleDateFormat( "yyyyMMddHHmmss", Locale.ENGLISH ).format( date );
	}
	
	/**
	 * True unless the duplex mode is 1 or 65535, which is wider than the duplex field's 19 or 20;
	 * it decides blank padding and whether impressions are halved into pages.
	 */
	private boolean supportsDuplex() {
		
		int duplex = getJob().getSettings().getDuplexMode();
		
		return duplex != 1 && duplex != 65535;
	}
	
	/**
	 * stopRequested is set before cancelled so state changes made after the cancel are mapped to
	 * the stopped states; the notify wakes startJob if it is waiting.
	 */
	@Override
	public int cancel() {
		stopRequested = true;
		cancelled = true;
		
		synchronized( lock ) {
			
			lock.notify();
			return 0;
		}	
	}
	
	/**
	 * Only sets a flag; the poller notices it within its next 100 ms sleep slice.
	 */
	private void stopStatusPoller() {
		poller.stopPolling();
	}

	@Override
	public int start( @NonNull PrintListener listener ) {
		
		// The listener is stored before the thread starts so every callback sees it.
		if( getState() == 1 && running.compareAndSet( false, true ) ) {
			
			this.listener = listener;
			new PrintStarter().start();
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * Sends the start job command and waits until the printer assigned a job number.
	 * @return the job number, or a value <= 0 on failure
	 */
	public int startJob( Port9100Socket socket, int pageLimit, int timeout ) {
		
		String cmd = command.getStartJob( 0, timeout, jobId, pageLimit, "2", "1" );
		
		byte[] bytes = cmd.getBytes( Charsets.UTF8 );
		
		int result;
		
		// A short write is retried every 100 ms; a full write sets started so the poller begins
		// querying, and a negative write returns -1.
		while( true ) {
			
			int written = socket.write( cmd.getBytes( Charsets.UTF8 ), 0, bytes.length );
			
			if( written == bytes.length ) {
				
				started = true;
				
				// the status poller notifies once the job number arrives
				synchronized( lock ) {
					
					// Woken by the poller once a job number arrives, by a failed status write
					// through hasError, or by cancel(); in the last two cases 0 is returned.
					while( !cancelled && !hasError && jobIdValue.get() <= 0 ) {
						
						try {
							lock.wait();
						} catch( InterruptedException ex ) {
							Logger.error( "" );
						}
					}
				}
				
				result = jobIdValue.get();
				break;
			}
			
			if( written < 0 ) {
				Logger.error( "" );
				result = -1;
				break;
			}
			
			if( cancelled ) {
				result = -1;
				break;
			}
			
			NetUtils.sleepMillis( 100 );
		}
		
		return result;
	}
	
	/**
	 * Holds a wake lock while it connects, starts the poller, sends the pages and then closes
	 * everything, and finally sets the ending state from stopRequested and success.
	 */
	private class PrintStarter extends Thread {

		@Override
		public void run() {
			
			WakeLockHolder wakeLock = new WakeLockHolder();
			
			Port9100Socket s = null;
			
			boolean success = false;
			
			PrintJob2 job = getJob();
			
			try {
				
				try {
					
					wakeLock.acquire( job.getContext(), "print" );
					
					String address = job.getAddress();
					
					if( address == null ) {
					
						setStateAndCode( 7, 6 );
					}
					else
					{
						s = createSocket( address );
						
						if( s == null ) {
						
							setStateAndCode( 7, 6 );
						}
						else
						{
							startStatusPoller( job.getAddress() );
							
							if( sendPages( s, job.getFiles() ) != 0 ) 
							{
								// a cancelled job still has to be ended on the printer
			
								CountdownTimer timer = new CountdownTimer( 5000 );
								
								// After a failed sendPages the job may still exist on the printer:
								// nothing is sent once the printer has assigned a number and
								// marked the result, an end job is sent if no number has been
								// assigned yet, and otherwise it waits up to 5 seconds for the
								// poller to send its cancel.
								while( cancelled && started && cancelSent == false )
								{
									if( ( jobIdAssigned.get( jobId ) == true ) && ( resultOk.get( jobId ) == false ) )
									{
										break;
									}
									
									if( started == true && ( jobIdAssigned.get( jobId ) == false ) )
									{
										sendEndJob( s, 2 );
										cancelSent = true;
										break;
									}
									
									if( timer.restartIfExpired() ) 
									{
										Logger.error( "" );
										break;
									}
									
									NetUtils.sleepMillis( 100 );
								}
							}
							else
							{
								success = true;
							}
						}
					}
					
				}
				finally 
				{
					// The poller is started only after the socket exists, so it is stopped only
					// when the socket is non-null.
					if( s != null ) 
					{
						stopStatusPoller();
						
						s.close();
					}
					
					wakeLock.release();
				}
			}
			catch( RuntimeException | Error ex )
			{
				// Even on an unchecked failure the running flag is cleared, so a later start() can
				// succeed, and the error is rethrown.
				if( stopRequested ) {
					setState( 5 );
				}
				
				running.set( false );
				throw ex;
			}
			
			if( stopRequested ) {
				setState( 5 );
			}
			else
			{
				if( success ) 
				{
					// Reports the pages the poller had not reported yet: 2 copies of 4 sources
					// give 8, halved to 4 with duplex support, so pages up to 4 are announced.
					int max = job.getSettings().getCopies() * job.getFiles().size();
					
					if( supportsDuplex() ) {
						max /= 2;
					}
					
					synchronized( lock ) {
	
						while( pagesReported < max ) {
							listener.onPageDone( ++pagesReported );
						}
					}
					
					setState( 3 );
				}
			}
		
			running.set( false );
		}
	}
	
	/**
	 * Synchronized because both threads call it. After a stop request, states 1, 3, 5, 6 and 7
	 * become 5 and any other becomes 4, always with code 0; the listener hears only actual
	 * changes.
	 */
	@Override
	protected synchronized void setStateAndCode( int state, int code ) {
		
		int curState = getState();
		int curCode = getCode();
		
		if( stopRequested ) {
			switch( state ) {
				case 1:
				case 3:
				case 5:
				case 6:
				case 7:
					code = 0;
					state  = 5;
					break;
	
				default:
					state = 4;
					code = 0;
					break;
			} 
		}
		
		super.setStateAndCode( state, code );

		if( listener != null && ( state != curState || code != curCode ) ) {
	
			listener.onStatusChanged( state );
		}
	}

	@Override
	public String getErrorMessage() {
		return supportCode;
	}
	
	/**
	 * Opens a new control connection for each query and closes it after the exchange.
	 */
	private class StatusPoller extends Thread {
		
		private String address;

		private volatile boolean stopped = false;
		
		/**
		 * 100 ms while no job is started, 1000 ms during statuses 3 and 4 and 4000 ms otherwise.
		 */
		private int pollIntervalMs = 100;
		
		public StatusPoller( String address ) {
			this.address = address;
		}
		
		/**
		 * Responses without a job ID are ignored. Status 6 marks the job cancelled and stopped,
		 * statuses 3 and 4 map the detail code to a state and code, and any other status reports
		 * progress.
		 */
		private void handleStatus( CLSSStatusResponsePrint sr )
		{
			if( sr == null || sr.jobID == null )
			{
				return;
			}
			
			supportCode = sr.support_codeID;

			int status = sr.status;
			
			if( status == 6 ) 
			{	
				cancelled = true;
				stopRequested = true;
				setState( 4 );
			} 
			else if( status == 3 || 
				status == 4 ) 
			{
				// detail status
				
				pollIntervalMs = 1000;
				
				switch( sr.statusDetail ) 
				{
					case 1:
					{
						setStateAndCode( 6, 7 );
					}
					break;
					
					case 2:
					{
						setStateAndCode( 7, 3 );
						cancelled = true;
					}
					break;
					
					case 3:
					{
						setStateAndCode( 6, 4 );
					}
					break;
					
					case 4:
					{
						setStateAndCode( 6, 2 );
					}
					break;
					
					case 6:
					{	
						setStateAndCode( 6, 1 );
					}
					break;
					
					case 7:
					{
						setStateAndCode( 7, 5 );
					}
					break;
					
					case 65535:
					{
						setState( 2 );
					}
					break;
					
					default:
					{
						setStateAndCode( 6, 7 );
					}
					break;
				}
			} 
			else 
			{		
				setState( 2 );
				pollIntervalMs = 4000;				

				synchronized( lock ) 
				{
					
					// With duplex support each page takes two impressions, so 5 impressions count
					// as 2 pages.
					int pagesDone = supportsDuplex() ? sr.complete_impression / 2 : sr.complete_impression;
					
					while( pagesReported < pagesDone ) 
					{
						listener.onPageDone( ++pagesReported );
					}
				}
			}
		}
		
		public void stopPolling() {
			stopped = true;
		}
		
		@Override
		public void run() {
			
			while( true ) {
				
				// The wait is split into 100 ms slices, 40 for 4000 ms, so a stop or a cleared
				// started flag is noticed quickly.
				int delta = pollIntervalMs / 100;
				
				while( delta-- > 0 ) {
					
					NetUtils.sleepMillis( 100 );
					
					if( stopped ) {
						return;
					}
					
					if( started == false ) {
						break;
					}
				}
				
				// While no job is started it only waits in 100 ms steps and sends no query.
				if( started == false )
				{
					pollIntervalMs = 100;
				}
				else 
				{
					CHMPSocket socket = new CHMPSocket( CHMPSocket.TYPE_CONTROL );
					
					if( socket.open( address ) != 0 ) {
						Logger.error( "" );
						continue;
					}
					
					try {
						
						int jobIDnumber = jobIdValue.get();
			
						String cmd = command.getGetStatusPrint( jobIDnumber );
						
						if( cmd == null ) {
							continue;
						}
						
						byte[] bytes = cmd.getBytes( Charsets.UTF8 );
						
						int bytesWritten = socket.write( bytes, 0, bytes.length );
						
						// A negative write sets hasError and wakes startJob so it stops waiting; a
						// short write just skips this round.
						if( bytesWritten == bytes.length ) {
							// ok
						} else if( bytesWritten < 0 ) { 
							Logger.error( "" );
							hasError = true;
							
							synchronized( lock ) {
								lock.notify();
							}
							
							continue;
						} else {
							continue;
						}
						
						bytes = socket.read();
						
						if( bytes == null ) {
							Logger.error( "" );
							continue;
						}
										
						String res = new String( bytes, 0, bytes.length, Charsets.UTF8 );
						
						// jobId is read once so the parser and both maps use the same key within
						// this poll.
						String jobId2 = jobId;
						
						CLSSStatusResponsePrint sr = new CLSSStatusResponsePrint( res, jobId2 );

						if( sr.result == 0 ) {
						
							if( jobIdAssigned.get( jobId2 ) == false ) {
							
								try {
									jobIDnumber  = Integer.valueOf( sr.jobID );
									
									// Only a positive number is stored; the notify then lets
									// startJob return it.
									if( jobIDnumber > 0 )
									{
										jobIdValue.set( jobIDnumber );
										resultOk.put( jobId2, true );
										jobIdAssigned.put( jobId2, true );
										
										synchronized( lock ) {
											lock.notify();
										}
									}
								}
								catch( NumberFormatException ex )
								{
									Logger.error( "" );
								}
								
							} else {
								
								// evaulate
								
								handleStatus( sr );
								
								// The cancel command is sent once over this control connection,
								// using the job number read at the start of this poll.
								if( cancelled && !cancelSent ) {
								
									try {
										
										cmd = command.getCancelJob( 0, jobIDnumber );
									} catch ( CLSS_Exception ex ) {
										Logger.error( "" );
										continue;
									}
									
									socket.write( cmd.getBytes( Charsets.UTF8 ), 0, cmd.length() );
									
									cancelSent = true;
								}
							}
						} else {
							
							// A non-zero result marks the job's result, which ends sendPages'
							// final wait; before a number is assigned, a result of 1 is parsed
							// again without the job ID to report a printer state.
							resultOk.put( jobId2, false );
							
							if( sr.result == 1 && jobIdAssigned.get( jobId2 ) == false )
							{
								sr = new CLSSStatusResponsePrint( res );
								 
								if( sr.result == 0 )
								{
									if( sr.statusDetail == 3 )
									{
										setStateAndCode( 6, 4 ); 
									}
									else
									{
										setStateAndCode( 6, 1 ); 
									}
									
									continue;
								}
							}
							
							Logger.error( "" );
							continue;
						}
						
					} catch( CLSS_Exception ex ) { 
						
						// A CLSS_Exception in this poll is logged and polling continues; the
						// connection is still closed.
						Logger.error( "" );
						
					} finally {
						
						socket.close();
					}
				}
			}
		}
	}

}//END OF FILE
