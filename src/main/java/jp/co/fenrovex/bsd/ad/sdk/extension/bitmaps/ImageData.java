package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.content.ContentResolver;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.extension.media.AppConstants;
import jp.co.fenrovex.bsd.ad.sdk.extension.media.MediaUtils;

/**
 * ImageData stores all processing data related to an input image.
 */
public class ImageData implements Parcelable {
    /**
     * Do not crop by default.
     */
    private static final RectF noCropArea = null;

    /**
     * Directory for output files.
     */
    public static final String outputDir = AppConstants.outputDir;

    /**
     * Creator of ImageData for en/de-serialization.
     */
    public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
        public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };

    /**
     * Crop area.
     */
    private RectF cropArea;

    /**
     * Rotation.
     */
    private int rotation;

    /**
     * True if cropping is used.
     */
    private boolean cropped;

    /**
     * Source URI to read input image from.
     */
    private Uri sourceUri;

    /**
     * True if image is landscape.
     */
    private Boolean landscape = null;

    /**
     * Filename for cropped image (and rotated if available).
     */
    private String fileName = null;

    /**
     * URI of resized file.
     */
    private Uri outputUri = null;

    /**
     * Initialize ImageData with defaults.
     * 
     * @param source Source URI to read input image from.
     * @param resolver Content resolver.
     */
    public ImageData(Uri source, ContentResolver resolver) {
        // Defaults are no cropping, no crop area and zero rotation.
        this(source, false, noCropArea, 0, resolver);
    }

    /**
     * Initialize ImageData.
     * 
     * @param source Source URI to read input image from.
     * @param cropped True if cropping is used.
     * @param crop Crop area.
     * @param rotate Rotation.
     * @param resolver Content resolver.
     */
    public ImageData(Uri source, boolean cropped, RectF crop, int rotate, ContentResolver resolver) {
        sourceUri = source;
        this.cropped = cropped;
        cropArea = crop;
        rotation = rotate;
        // The source is read through the resolver here, before any output name is chosen.
        loadLandscape(resolver);

        // Prepare target filename.
        do {
            // The name is built from the current millisecond, as output_<millis>.jpg, and the loop
            // retries until no file with that name exists in outputDir.
            fileName = String.format("output_%s", System.currentTimeMillis());
            fileName += ".jpg";
        } while (MediaUtils.fileExists(outputDir + "/" + fileName));
        // Only the URI is prepared; no output file is written here.
        outputUri = MediaUtils.getUriForPath(resolver, outputDir + "/" + fileName);
    }

    /**
     * Read ImageData from a parcel.
     * 
     * @param source Parcel to read from.
     */
    private ImageData(Parcel source) {
        // The read order must match writeToParcel exactly: source, cropped flag, crop area,
        // rotation, landscape code, file name, output URI.
        sourceUri = source.readParcelable(getClass().getClassLoader());
        cropped = (source.readInt() == 1);
        cropArea = source.readParcelable(getClass().getClassLoader());
        rotation = source.readInt();
        // Landscape is coded as -1 for unknown, 1 for landscape and 0 for portrait. Any negative
        // value reads as null and any positive value as true.
        int ls = source.readInt();
        if (ls < 0) {
            landscape = null;
        } else {
            landscape = ls > 0;
        }
        fileName = source.readString();
        outputUri = source.readParcelable(getClass().getClassLoader());
    }

    /**
     * Get a list of source URIs from a list of ImageData entries.
     * 
     * @param data List of ImageData entries.
     * @return List of source URIs from ImageData.
     */
    public static List<Uri> toUriList(List<ImageData> data) {
        // Null input returns null, not an empty list. Otherwise entries map one to one, in order.
        List<Uri> uris = null;
        if (data != null) {
            uris = new ArrayList<Uri>();
            for (ImageData entry : data) {
                uris.add(entry.getSourceUri());
            }
        }
        return uris;
    }

    /**
     * Load if image of input is landscape or not.
     * 
     * @param resolver Content resolver.
     */
    private void loadLandscape(ContentResolver resolver) {
        landscape = MediaUtils.checkImageStream(resolver, sourceUri);
    }

    /**
     * Get source URI to read the file to convert.
     * 
     * @return Source URI.
     */
    public Uri getSourceUri() {
        return sourceUri;
    }

    /**
     * Set whether the corresponding file is to be cropped. Also clears crop area.
     * 
     * @param value Set whether the image will be cropped (true) or not (false).
     */
    public void setCropped(boolean value) {
        cropped = value;
        if (!cropped) {
            // Turning cropping off discards the area. Turning it back on does not restore it, so
            // cropArea stays null.
            cropArea = null;
        }
    }

    /**
     * Get whether the corresponding file is to be cropped
     * 
     * @return whether the corresponding file is to be cropped.
     */
    public boolean isCropped() {
        return cropped;
    }

    /**
     * Get the crop area.
     * 
     * @return Crop area.
     */
    public RectF getCropArea() {
        return cropArea;
    }
    
    /**
     *  Get the rotation.
     * 
     * @return Rotation.
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Get filename for cropped image (and rotated if available).
     * 
     * @return Filename for target file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get URI of converted file.
     * 
     * @return URI of cropped image.
     */
    public Uri getOutputUri() {
        return outputUri;
    }

    /**
     * Get whether input image is landscape or not.
     * 
     * @return True if landscape, false if portrait, null if unknown.
     */
    public Boolean isLandscape() {
        return landscape;
    }

    /**
     * Get whether the image has been modified, i.e. trimmed.
     * 
     * @return True if image has been modified, false otherwise.
     */
    public boolean isTrimmed() {
        // Returns the same flag as isCropped; rotation alone does not count as trimmed.
        return cropped;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the parcel constructor.
        dest.writeParcelable(sourceUri, 0);
        dest.writeInt(cropped ? 1 : 0);
        dest.writeParcelable(cropArea, 0);
        dest.writeInt(rotation);
        if (landscape == null) {
            dest.writeInt(-1);
        } else if (landscape) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(fileName);
        dest.writeParcelable(outputUri, 0);
    }
}
