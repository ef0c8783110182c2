package jp.co.fenrovex.bsd.ad.pixusatelier.ui.dialog;

import jp.co.fenrovex.bsd.ad.sdk.extension.resources.ConfirmListener;

/**
 * <p>Callback class used when user will confirm if print job will print from
 * front or back side. The callback is set when user select a cassette in the
 * list of cassettes. The cassette selected is confirmable, a dialog is display
 * to ask the user if the print job will print from front or back side. This
 * will be the callback function of that dialog.</p>
 */
class CassetteSelectCallback extends ConfirmListener {

    /**
     * The cassette item click listener that will be used.
     */
    final CassetteItemClickListener outer;

    /**
     * Constructor that will initialize the cassette item click listener.
     *
     * @param click - the listener to use.
     */
    CassetteSelectCallback(final CassetteItemClickListener click) {
        outer = click;
    }

    /**
     * Front choice. Applies the media map's front paper type with the mode and size stored by the
     * click, then reports onPositive() to the original callback.
     */
    @Override
    public void onPositive() {
        // Apply the printing settings
        outer.applyAutoSettings(outer.printMode,
                                outer.mediaMapInfo.papertypeID_front,
                                outer.paperSizeId);

        // Notify the callback
        if (outer.callback != null) {
            outer.callback.onPositive();
        }
    }

    /**
     * Cancel in the side dialog is forwarded as onNegative(), with nothing saved.
     */
    @Override
    public void onNegative() {
        if (outer.callback != null) {
            outer.callback.onNegative();
        }
    }

    /**
     * Back choice. Uses the back paper type, yet the original callback still receives onPositive().
     */
    @Override
    public void onBackSide() {
        // Apply the printing settings
        outer.applyAutoSettings(outer.printMode,
                                outer.mediaMapInfo.papertypeID_back,
                                outer.paperSizeId);

        // Notify the callback
        if (outer.callback != null) {
            outer.callback.onPositive();
        }
    }
}
