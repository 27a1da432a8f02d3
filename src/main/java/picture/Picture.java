/*
 * Metadata entry carrying embedded artwork: picture type, MIME type, description, dimensions,
 * colour details and the raw image bytes. read decodes it from a ParsableByteArray as a fixed
 * sequence of fields, where strings and data are length-prefixed. populateMediaMetadata hands the
 * bytes to MediaMetadata as artwork. The Parcelable support writes and reads the same fields in
 * the same order, so an instance can pass between Android components.
 */
package picture;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;

import com.google.common.base.Charsets;

import java.util.Arrays;

public final class Picture implements Metadata.Entry, Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, as Parcelable requires.
     */
    public static final Parcelable.Creator<Picture> CREATOR = new Parcelable.Creator<Picture>() {
        @Override // android.os.Parcelable.Creator
        public final Picture createFromParcel(Parcel parcel) {
            return new Picture(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public final Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
    public final int colorCount;
    public final int colorDepth;
    public final byte[] data;
    public final String description;
    public final int height;
    public final String mimeType;
    public final int pictureType;
    public final int width;

    public Picture(int pictureType, String mimeType, String description, int width, int height, int colorDepth, int colorCount, byte[] data) {
        this.pictureType = pictureType;
        this.mimeType = mimeType;
        this.description = description;
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.colorCount = colorCount;
        this.data = data;
    }

    /**
     * The reader must be positioned at the picture type. Each length integer is read immediately
     * before the string or block it sizes, and the MIME type is normalised after decoding as
     * ASCII. A negative data length makes the array allocation throw.
     */
    public static Picture read(ParsableByteArray reader) {
        int pictureType = reader.readInt();
        String mimeType = MimeTypes.normalizeMimeType(reader.readString(reader.readInt(), Charsets.US_ASCII));
        String description = reader.readString(reader.readInt(), Charsets.UTF_8);
        int width = reader.readInt();
        int height = reader.readInt();
        int colorDepth = reader.readInt();
        int colorCount = reader.readInt();
        int dataLength = reader.readInt();
        byte[] data = new byte[dataLength];
        reader.readBytes(data, 0, dataLength);
        return new Picture(pictureType, mimeType, description, width, height, colorDepth, colorCount, data);
    }

    /**
     * There is no wrapped metadata: both this method and getWrappedMetadataFormat return null.
     */
    @Override // androidx.media3.common.Metadata.Entry
    public final byte[] getWrappedMetadataBytes() {
        return null;
    }

    @Override // androidx.media3.common.Metadata.Entry
    public final void populateMediaMetadata(MediaMetadata.Builder builder) {
        // The picture type goes along with the bytes so the builder can choose between competing
        // artwork.
        builder.maybeSetArtworkData(this.data, this.pictureType);
    }

    @Override // androidx.media3.common.Metadata.Entry
    public final Format getWrappedMetadataFormat() {
        return null;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    /**
     * Requires an exact class match, so subclasses never compare equal. mimeType and description
     * are dereferenced and must be non-null, and data is compared by content.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (Picture.class == obj.getClass()) {
                Picture picture = (Picture) obj;
                return this.pictureType != picture.pictureType ? false : !this.mimeType.equals(picture.mimeType) ? false : !this.description.equals(picture.description) ? false : this.width != picture.width ? false : this.height != picture.height ? false : this.colorDepth != picture.colorDepth ? false : this.colorCount != picture.colorCount ? false : Arrays.equals(this.data, picture.data);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = ((((((((((((this.pictureType + 527) * 31) + this.mimeType.hashCode()) * 31) + this.description.hashCode()) * 31) + this.width) * 31) + this.height) * 31) + this.colorDepth) * 31) + this.colorCount;
        // Uses the same fields as equals, with data hashed by content so equal arrays give equal
        // hashes.
        return Arrays.hashCode(this.data) + (hashCode * 31);
    }

    @Override
    public final String toString() {
        return "Picture: mimeType=" + this.mimeType + ", description=" + this.description;
    }

    /**
     * The field order must match the Parcel constructor exactly; changing one without the other
     * breaks unparcelling.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.pictureType);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.description);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.colorDepth);
        parcel.writeInt(this.colorCount);
        parcel.writeByteArray(this.data);
    }

    public Picture(Parcel input) {
        this.pictureType = input.readInt();
        this.mimeType = input.readString();
        this.description = input.readString();
        this.width = input.readInt();
        this.height = input.readInt();
        this.colorDepth = input.readInt();
        this.colorCount = input.readInt();
        this.data = input.createByteArray();
    }
}
