/*
 * Holds the account-info reply that Gson fills from JSON. Each public field maps one snake_case
 * key through @SerializedName, and status_code carries the request result alongside the profile
 * data.
 */
package me.quavovio.smartlock.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Boxed types leave a field null when its key is absent, and updateDate is parsed with the date
 * format of whichever Gson instance reads it.
 */
public class GetAccountInfoResponse {

	/**
	 * アカウント名
	 */
	@SerializedName("account_name")
	@Expose
	public String accountName;
	/**
	 * アカウントメールアドレス
	 */
	@SerializedName("mail_address")
	@Expose
	public String mailAddress;
	/**
	 * メールアドレス公開フラグ
	 */
	@SerializedName("mail_is_publishing")
	@Expose
	public Integer mailIsPublishing;
	/**
	 * Facebookアカウント名
	 */
	@SerializedName("facebook_name")
	@Expose
	public String facebookName;
	/**
	 * Facebookアカウントリンク
	 */
	@SerializedName("facebook_link")
	@Expose
	public String facebookLink;
	/**
	 * Facebook公開フラグ
	 */
	@SerializedName("facebook_is_publishing")
	@Expose
	public Integer facebookIsPublishing;
	/**
	 * アカウント画像URL
	 */
	@SerializedName("account_image_url")
	@Expose
	public String accountImageUrl;
	/**
	 * ステータスコード
	 */
	@SerializedName("status_code")
	@Expose
	public Integer statusCode;
	/**
	 * アカウント更新日時
	 */
	@SerializedName("update_date")
	@Expose
	public Date updateDate;

}
