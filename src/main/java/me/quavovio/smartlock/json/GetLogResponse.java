/*
 * Maps the log query reply: logCount is a Long total, logList holds the returned Log entries, and
 * status_code reports the outcome. Each Log names the lock, device, acting account and e-key group
 * by both ID and display name, plus a message ID with its parameter string.
 */
package me.quavovio.smartlock.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * logList defaults to an empty list for replies that omit log_list, but Gson still sets it to null
 * when the key is present with a null value.
 */
public class GetLogResponse {

	/**
	 * 総ログ件数
	 */
	@SerializedName("log_count")
	@Expose
	public Long logCount;
	/**
	 * ログリスト
	 */
	@SerializedName("log_list")
	@Expose
	public List<Log> logList = new ArrayList<Log>();
	/**
	 * ステータスコード
	 */
	@SerializedName("status_code")
	@Expose
	public Integer statusCode;

	/**
	 * Log is non-static, so every Log instance is bound to an enclosing GetLogResponse. Here
	 * ekeyGroupId is a String, while deviceAccountId is an Integer and sourceAccountId is a
	 * String, so the two account IDs need different handling when compared.
	 */
	public class Log {

		/**
		 * ログ日時
		 */
		@SerializedName("log_date")
		@Expose
		public Date logDate;
		/**
		 * ログID
		 */
		@SerializedName("log_id")
		@Expose
		public String logId;
		/**
		 * ロックID
		 */
		@SerializedName("lock_id")
		@Expose
		public String lockId;
		/**
		 * デバイスID
		 */
		@SerializedName("device_id")
		@Expose
		public String deviceId;
		/**
		 * ユーザーID
		 */
		@SerializedName("source_account_id")
		@Expose
		public String sourceAccountId;
		/**
		 * デバイスのユーザーID
		 */
		@SerializedName("device_account_id")
		@Expose
		public Integer deviceAccountId;
		/**
		 * メッセージID
		 */
		@SerializedName("message_id")
		@Expose
		public Integer messageId;
		/**
		 * ログマーク
		 */
		@SerializedName("log_mark")
		@Expose
		public Integer logMark;
		/**
		 * ロックログID
		 */
		@SerializedName("lock_log_id")
		@Expose
		public Integer lockLogId;
		/**
		 * ユーザー名
		 */
		@SerializedName("source_account_name")
		@Expose
		public String sourceAccountName;
		/**
		 * ユーザー名
		 */
		@SerializedName("device_account_name")
		@Expose
		public String deviceAccountName;
		/**
		 * ロック名
		 */
		@SerializedName("lock_name")
		@Expose
		public String lockName;
		/**
		 * E-keyグループ名
		 */
		@SerializedName("ekey_group_name")
		@Expose
		public String ekeyGroupName;
		/**
		 * ユーザー画像URL
		 */
		@SerializedName("source_account_image_url")
		@Expose
		public String sourceAccountImageUrl;
		/**
		 * ロック画像URL
		 */
		@SerializedName("lock_image_url")
		@Expose
		public String lockImageUrl;
		/**
		 * E-keyグループID
		 */
		@SerializedName("ekey_group_id")
		@Expose
		public String ekeyGroupId;
		/**
		 * メッセージパラメータ
		 */
		@SerializedName("message_parameter")
		@Expose
		public String messageParameter;
	}

}
