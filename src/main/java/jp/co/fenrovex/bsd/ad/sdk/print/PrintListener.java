package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * The listener for reporting printer status and page progress
 *
 */
public interface PrintListener {

	/**
	 * Status change triggers this callback
	 * @param newState the new state
	 */
	void onStatusChanged( int newState );
	
	/**
	 * Called when a page has been printed.
	 * @param pageNum Page number
	 */
	void onPageDone( int pageNum );
	
}
