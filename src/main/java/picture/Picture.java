package picture;

import android.os.Parcel;
import android.os.Parcelable;

import g.C_2;
import g.E_2;
import g.G_2;
import g.q_2;

import j.p_2;
import j.x_2;

import O.a_2;

import java.util.Arrays;

import r0.d_2;

public final class Picture implements E_2 {
    public static final Parcelable.Creator<Picture> CREATOR = new a_2(2);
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

    public static Picture read(p_2 reader) {
        int pictureType = reader.g();
        String mimeType = G_2.l(reader.r(reader.g(), d_2.a));
        String description = reader.r(reader.g(), d_2.c);
        int width = reader.g();
        int height = reader.g();
        int colorDepth = reader.g();
        int colorCount = reader.g();
        int dataLength = reader.g();
        byte[] data = new byte[dataLength];
        reader.e(data, 0, dataLength);
        return new Picture(pictureType, mimeType, description, width, height, colorDepth, colorCount, data);
    }

    @Override // g.E_2
    public final byte[] a() {
        return null;
    }

    @Override // g.E_2
    public final void b(C_2 builder) {
        builder.a(this.data, this.pictureType);
    }

    @Override // g.E_2
    public final q_2 c() {
        return null;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean same = true;
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            Class cls = obj.getClass();
            if (Picture.class == cls) {
                Picture picture = (Picture) obj;
                return this.pictureType != picture.pictureType ? false : !this.mimeType.equals(picture.mimeType) ? false : !this.description.equals(picture.description) ? false : this.width != picture.width ? false : this.height != picture.height ? false : this.colorDepth != picture.colorDepth ? false : this.colorCount != picture.colorCount ? false : !Arrays.equals(this.data, picture.data) ? false : same;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = ((((((((((((this.pictureType + 527) * 31) + this.mimeType.hashCode()) * 31) + this.description.hashCode()) * 31) + this.width) * 31) + this.height) * 31) + this.colorDepth) * 31) + this.colorCount;
        return Arrays.hashCode(this.data) + (hashCode * 31);
    }

    @Override
    public final String toString() {
        String str = this.mimeType;
        return "Picture: mimeType=" + str + ", description=" + this.description;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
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
        String mimeType = input.readString();
        int i = x_2.a;
        this.mimeType = mimeType;
        this.description = input.readString();
        this.width = input.readInt();
        this.height = input.readInt();
        this.colorDepth = input.readInt();
        this.colorCount = input.readInt();
        this.data = input.createByteArray();
    }
}
