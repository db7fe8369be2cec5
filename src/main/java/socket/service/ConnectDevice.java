package socket.service;

/**
 * A module found by UDP discovery.
 */
public class ConnectDevice {
	private String mac;
	private String address;
	private String name;

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
