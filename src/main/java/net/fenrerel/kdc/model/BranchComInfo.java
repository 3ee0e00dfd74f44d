/*
 * Plain holder for one branch office of a delivery company: the company name, the branch's name,
 * address, phone, served and refused areas, and an update time. It is only getters and setters,
 * with no validation or persistence of its own.
 */
package net.fenrerel.kdc.model;

public class BranchComInfo {
	
	private String expName;
	private String branchComName;
	private String branchComAddress;
	private String branchComTel;
	private String branchComWorkArea;
	private String branchComRefuseArea;
	/**
	 * Kept as raw text rather than a Date, so no parsing or format check happens here.
	 */
	private String updateDate;
	public String getExpName() {
		return expName;
	}
	
	public void setExpName(String expName) {
		this.expName = expName;
	}
	
	public String getBranchComName() {
		return branchComName;
	}
	
	public void setBranchComName(String branchComName) {
		this.branchComName = branchComName;
	}
	
	public String getBranchComAddress() {
		return branchComAddress;
	}
	
	public void setBranchComAddress(String branchComAddress) {
		this.branchComAddress = branchComAddress;
	}
	
	public String getBranchComTel() {
		return branchComTel;
	}
	
	public void setBranchComTel(String branchComTel) {
		this.branchComTel = branchComTel;
	}
	
	public String getBranchComWorkArea() {
		return branchComWorkArea;
	}
	
	public void setBranchComWorkArea(String branchComWorkArea) {
		this.branchComWorkArea = branchComWorkArea;
	}
	
	public String getBranchComRefuseArea() {
		return branchComRefuseArea;
	}
	
	public void setBranchComRefuseArea(String branchComRefuseArea) {
		this.branchComRefuseArea = branchComRefuseArea;
	}
	
	public String getUpdateDate() {
		return updateDate;
	}
	
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
 
}
