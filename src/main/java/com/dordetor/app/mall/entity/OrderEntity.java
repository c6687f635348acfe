/*
 * An order record built in one constructor call from eleven values. Each value has a getter, and
 * querenff alone has a setter, so it is the only field that can change after construction. Amounts
 * such as discount stay strings, while pv is a double.
 */
package com.dordetor.app.mall.entity;

public class OrderEntity {
	private String id;
	private String state;
	private String addtime;
	private String orderno;
	private String discount;
	private String[] img;
	private String[] productname;
	private String state_no;
	private int querenff;
	private double pv;
	private int shenhe;

	public OrderEntity(String id, String state, String addtime, String orderno,
			String discount, String[] img, String[] productname, String state_no,
			int querenff, double pv, int shenhe) {
		this.id = id;
		this.state = state;
		this.addtime = addtime;
		this.orderno = orderno;
		this.discount = discount;
		// The arrays are stored as passed, so later changes to the caller's arrays show through
		// getImg and getProductname.
		this.img = img;
		this.productname = productname;
		this.state_no = state_no;
		this.querenff = querenff;
		this.pv = pv;
		this.shenhe = shenhe;
	}

	public String getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public String getAddtime() {
		return addtime;
	}

	public String getOrderno() {
		return orderno;
	}

	public String getDiscount() {
		return discount;
	}

	public String[] getImg() {
		return img;
	}

	public String[] getProductname() {
		return productname;
	}

	public String getState_no() {
		return state_no;
	}

	public int getQuerenff() {
		return querenff;
	}

	public void setQuerenff(int querenff) {
		this.querenff = querenff;
	}

	public double getPv() {
		return pv;
	}

	public int getShenhe() {
		return shenhe;
	}
}
