/*
 * Holds one shortcut and carries it between components as a Parcelable whose read order mirrors
 * its write order field for field.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved website shortcut: its name, URL and whether the website test uses it.
 */
public class UrlBean implements Parcelable {

	public String name;

	public String url;

	public boolean enabled;

	public UrlBean() {
	}

	public UrlBean(final boolean enabled, final String name, final String url) {
		this.enabled = enabled;
		this.name = name;
		this.url = url;
	}

	public static final Parcelable.Creator<UrlBean> CREATOR = new Creator<UrlBean>() {

		@Override
		public UrlBean createFromParcel(final Parcel in) {
			final UrlBean bean = new UrlBean();
			bean.name = in.readString();
			bean.url = in.readString();
			// The flag travels as an int, 1 or 0, so any non-zero value reads back as true.
			bean.enabled = in.readInt() != 0;
			return bean;
		}

		@Override
		public UrlBean[] newArray(final int size) {
			return new UrlBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The order name, url, enabled is the parcel format; createFromParcel reads in exactly
		// this order, so a change must be made in both places.
		out.writeString(name);
		out.writeString(url);
		out.writeInt(enabled ? 1 : 0);
	}
}
