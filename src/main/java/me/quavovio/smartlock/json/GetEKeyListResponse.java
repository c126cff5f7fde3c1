/*
 * Carries the e-key list reply read by Gson: a list of EKey entries, a total record count and a
 * status code. Each EKey bundles key material, the owner account and display timestamps for one
 * key.
 */
package me.quavovio.smartlock.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * eKeyList starts as an empty list, so when Gson builds the object through its no-arg constructor
 * and the key is missing, callers get an empty list instead of null. An explicit JSON null still
 * replaces it.
 */
public class GetEKeyListResponse {
	/**
	 * E-keyリスト
	 */
	@SerializedName("ekey_list")
	@Expose
	public List<EKey> eKeyList = new ArrayList<EKey>();
	/**
	 * レコード件数
	 */
	@SerializedName("total_count")
	@Expose
	public Integer totalCount;
	/**
	 * ステータスコード
	 */
	@SerializedName("status_code")
	@Expose
	public Integer statusCode;

	/**
	 * EKey is static, so it needs no outer instance. The Date fields go through Gson's date
	 * parsing, while accountUpdateDate and ekeyGroupUpdateDate stay raw strings and ekeyGroupId is
	 * numeric.
	 */
	public static class EKey {
		/**
		 * 鍵ID
		 */
		@SerializedName("ekey_db_id")
		@Expose
		public String ekeyDbId;
		/**
		 * RSA公開鍵
		 */
		@SerializedName("rsa_pk")
		@Expose
		public String rsaPk;
		/**
		 * EKeyステータス
		 */
		@SerializedName("status")
		@Expose
		public Integer status;
		/**
		 * アカウントID
		 */
		@SerializedName("account_id")
		@Expose
		public String accountId;
		/**
		 * アカウント更新日時
		 */
		@SerializedName("account_update_date")
		@Expose
		public String accountUpdateDate;
		/**
		 * 鍵登録日時
		 */
		@SerializedName("create_date")
		@Expose
		public Date createDate;
		/**
		 * 鍵更新日時
		 */
		@SerializedName("update_date")
		@Expose
		public Date updateDate;
		/**
		 * ロックステータス表示日時
		 */
		@SerializedName("lock_date")
		@Expose
		public Date lockDate;
		/**
		 * アンロックステータス表示日時
		 */
		@SerializedName("unlock_date")
		@Expose
		public Date unlockDate;
		/**
		 * e-key
		 */
		@SerializedName("ekey")
		@Expose
		public String ekey;
		/**
		 * mq_pk
		 */
		@SerializedName("mq_pk")
		@Expose
		public String mqPk;
		/**
		 * OAEP公開鍵
		 */
		@SerializedName("oaep_pk")
		@Expose
		public String oaepPk;
		/**
		 * デバイスID
		 */
		@SerializedName("device_id")
		@Expose
		public String deviceId;
		/**
		 * e-key_aux
		 */
		@SerializedName("ekey_aux")
		@Expose
		public String ekeyAux;
		/**
		 * e-key_group_id
		 */
		@SerializedName("ekey_group_id")
		@Expose
		public Integer ekeyGroupId;
		/**
		 * e-key_group_更新日時
		 */
		@SerializedName("ekey_group_update_date")
		@Expose
		public String ekeyGroupUpdateDate;
	}
}
