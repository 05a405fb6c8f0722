/*
 * Holds one account's data in plain fields with getters and setters. The same object crosses
 * screens as a Parcelable and is stored through Serializable, so every field exists in two
 * formats. The parcel form is written by writeToParcel and read back by the protected Parcel
 * constructor, which must follow the same order. The two shorts travel as ints in the parcel and
 * are narrowed on the way back.
 */
package cnc.cad.netmaster.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The logged-in user as the account server replies it (login, autoLogin, register, user info)
 * and t_user stores it. GlobalApp keeps it serialized; the account screens pass it as a parcel.
 */
public class User implements Parcelable, Serializable {

	/**
	 * Fixed, so serialized copies still read back after compatible changes; changing it makes
	 * copies saved before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Row id in t_user. */
	private int id;

	/** The server's user id. */
	private String userId;

	/** The name the user logs in with (the server's loginName). */
	private String userName;

	/** The login password, encrypted. */
	private String password;

	private String nickname;

	private String phone;

	/** E-mail address. */
	private String mail;

	private String social;

	/** Local file of the avatar image. */
	private String avatarPath;

	private String remark;

	/** 1 while logged in, 0 otherwise. */
	private short status;

	/** Session token the server gave at login. */
	private String token;

	/** 1 when the e-mail address is verified. */
	private short emailStatus;

	public User() {
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(final String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(final String mail) {
		this.mail = mail;
	}

	public String getSocial() {
		return social;
	}

	public void setSocial(final String social) {
		this.social = social;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(final String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(final short status) {
		this.status = status;
	}

	public String getToken() {
		return token;
	}

	public void setToken(final String token) {
		this.token = token;
	}

	public short getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(final short emailStatus) {
		this.emailStatus = emailStatus;
	}

	/**
	 * Android calls this to rebuild a User from a parcel; it hands the parcel to the protected
	 * constructor.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {

		@Override
		public User createFromParcel(final Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(final int size) {
			return new User[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The sequence of writes here is the parcel format: the constructor reads the same
		// thirteen values in the same order, so a field added or moved here must be added or moved
		// there too.
		out.writeInt(id);
		out.writeString(userId);
		out.writeString(userName);
		out.writeString(password);
		out.writeString(nickname);
		out.writeString(phone);
		out.writeString(mail);
		out.writeString(social);
		out.writeString(avatarPath);
		out.writeString(remark);
		// Shorts are written with writeInt; the constructor casts them back, so values outside the
		// short range would wrap.
		out.writeInt(status);
		out.writeString(token);
		out.writeInt(emailStatus);
	}

	/**
	 * Reads exactly the sequence writeToParcel wrote; reading one field out of place shifts every
	 * value after it into the wrong field.
	 */
	protected User(final Parcel in) {
		id = in.readInt();
		userId = in.readString();
		userName = in.readString();
		password = in.readString();
		nickname = in.readString();
		phone = in.readString();
		mail = in.readString();
		social = in.readString();
		avatarPath = in.readString();
		remark = in.readString();
		// The cast narrows the int written for the short back to a short.
		status = (short) in.readInt();
		token = in.readString();
		emailStatus = (short) in.readInt();
	}
}
