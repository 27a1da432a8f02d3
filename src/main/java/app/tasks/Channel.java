/*
 * Immutable description of one channel: its id, listing number, display name, a kind string, an
 * optional schedule id and text fields. The kind decides behaviour through isBoard and isPluto.
 * Guide code fetches schedules only for channels whose kind is "pluto" and whose plutoId is set.
 * Equality and hashing cover all eight fields.
 */
package app.tasks;

import kotlin.jvm.internal.Intrinsics;

public final class Channel {
    public final String id;
    public final int number;
    public final String name;
    public final String kind;
    public final String plutoId;
    public final String blurb;
    public final String url;
    public final String headline;

    public Channel(String id, int number, String name, String kind, String plutoId, String blurb, String url, String headline) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.kind = kind;
        this.plutoId = plutoId;
        this.blurb = blurb;
        this.url = url;
        this.headline = headline;
    }

    /**
     * Intrinsics.areEqual compares null-safely, so a null kind gives false here instead of
     * throwing.
     */
    public final boolean isBoard() {
        return Intrinsics.areEqual(this.kind, "board");
    }

    public final boolean isPluto() {
        return Intrinsics.areEqual(this.kind, "pluto");
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Channel)) {
            return false;
        }
        Channel that = (Channel) other;
        return Intrinsics.areEqual(this.id, that.id) && this.number == that.number && Intrinsics.areEqual(this.name, that.name) && Intrinsics.areEqual(this.kind, that.kind) && Intrinsics.areEqual(this.plutoId, that.plutoId) && Intrinsics.areEqual(this.blurb, that.blurb) && Intrinsics.areEqual(this.url, that.url) && Intrinsics.areEqual(this.headline, that.headline);
    }

    @Override
    public final int hashCode() {
        // id, name, kind and blurb are dereferenced directly, so they must be non-null before
        // hashing. A null plutoId, url or headline contributes 0. Fields are folded with
        // multiplier 31 in the same order that equals compares them.
        int hashCode = ((((((((this.id.hashCode() * 31) + this.number) * 31) + this.name.hashCode()) * 31) + this.kind.hashCode()) * 31) + (this.plutoId == null ? 0 : this.plutoId.hashCode())) * 31;
        int hashCode2 = (((hashCode + this.blurb.hashCode()) * 31) + (this.url == null ? 0 : this.url.hashCode())) * 31;
        return hashCode2 + (this.headline == null ? 0 : this.headline.hashCode());
    }

    @Override
    public final String toString() {
        return "Channel(id=" + this.id + ", num=" + this.number + ", name=" + this.name + ", kind=" + this.kind
                + ", pluto=" + this.plutoId + ", blurb=" + this.blurb + ", url=" + this.url + ", headline="
                + this.headline + ")";
    }
}
