/*
 * Carries the metadata of one cloud address book file as plain fields with no logic. Nearly every
 * value, counts and sizes included, is kept as a String, so views show them as given and any
 * arithmetic needs parsing first; only downFlag is an int and hasDownloaded a boolean.
 * LocalContactAdapter reads name, owner and cards from it, and Tools.getState turns a shareType
 * code into a label.
 */
package com.cn21.android.cloudaddressbook.model;

/**
 * 云通讯录文件
 */
public class CloudContactFileBean {
	private String fileId;
	private String name;
	/**
	 * May be null or empty; LocalContactAdapter hides the owner line then.
	 */
	private String owner;
	private String ownerMobile;
	/**
	 * Text, not a number; LocalContactAdapter appends a string resource to it directly.
	 */
	private String cards;
	private String property;
	/**
	 * Code text: in Tools.getState 1 maps to the private label, 2 or 5 to public, and anything
	 * else, null included, to shared.
	 */
	private String shareType;
	private String desc;
	private String downloadNum;
	private String shareCount;
	private String fileSize;
	private String lastModifyTime;
	private String createTime;
	private String cloud;
	private String flag;
	private int downFlag;
	private String account;
	/**
	 * Defaults to false; nothing in this class ties it to downFlag, so callers set each on its
	 * own.
	 */
	private boolean hasDownloaded;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerMobile() {
		return ownerMobile;
	}

	public void setOwnerMobile(String ownerMobile) {
		this.ownerMobile = ownerMobile;
	}

	public String getCards() {
		return cards;
	}

	public void setCards(String cards) {
		this.cards = cards;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDownloadNum() {
		return downloadNum;
	}

	public void setDonwloadNum(String downloadNum) {
		this.downloadNum = downloadNum;
	}

	public String getShareCount() {
		return shareCount;
	}

	public void setShareCount(String shareCount) {
		this.shareCount = shareCount;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(String lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCloud() {
		return cloud;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public int getDownFlag() {
		return downFlag;
	}

	public void setDownFlag(int downFlag) {
		this.downFlag = downFlag;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public boolean isHasDownloaded() {
		return hasDownloaded;
	}

	public void setHasDownloaded(boolean hasDownloaded) {
		this.hasDownloaded = hasDownloaded;
	}
}
