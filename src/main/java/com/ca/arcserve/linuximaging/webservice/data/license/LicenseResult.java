package com.ca.arcserve.linuximaging.webservice.data.license;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The answer of a licence check for one machine.
 */
public class LicenseResult {
	private LicenseResult.LicenseComponent component;
	private LicenseResult.LicenseStatus status;

	public LicenseResult(LicenseResult.LicenseComponent component, LicenseResult.LicenseStatus status) {
		this.component = component;
		this.status = status;
	}

	public LicenseResult() {
	}

	/**
	 * The text the CheckLicense servlet answers to the job programs: the status value in decimal.
	 */
	@XmlTransient
	public String getResult() {
		return status == null ? null : String.valueOf(status.getValue());
	}

	public LicenseResult.LicenseComponent getComponent() {
		return component;
	}

	public void setComponent(LicenseResult.LicenseComponent component) {
		this.component = component;
	}

	public LicenseResult.LicenseStatus getStatus() {
		return status;
	}

	public void setStatus(LicenseResult.LicenseStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return component + ":" + status;
	}

	/**
	 * A licensed component: its code in the licence store, its display name and how its
	 * licences are counted.
	 */
	public static enum LicenseComponent {
		Full_Install("LBFI", "Full Install", true, false, false);

		private final String code;
		private final String displayName;
		private final boolean socket;
		private final boolean perHost;
		private final boolean manageCapacity;

		private LicenseComponent(String code, String displayName, boolean socket, boolean perHost, boolean manageCapacity) {
			this.code = code;
			this.displayName = displayName;
			this.socket = socket;
			this.perHost = perHost;
			this.manageCapacity = manageCapacity;
		}

		public String getCode() {
			return code;
		}

		boolean isSocket() {
			return socket;
		}

		boolean isPerHost() {
			return perHost;
		}

		boolean isManageCapacity() {
			return manageCapacity;
		}

		public static String displayName(LicenseResult.LicenseComponent component) {
			return component == null ? null : component.displayName;
		}

		/**
		 * Returns null for a code of no known component.
		 */
		public static LicenseResult.LicenseComponent parseComponentCode(String code) {
			for (LicenseComponent component : values()) {
				if (component.code.equalsIgnoreCase(code)) {
					return component;
				}
			}
			return null;
		}
	}

	/**
	 * getValue() is the licence status of a node as the dashboard counts it (TargetMachine
	 * LicenseStatus): 2 valid, 3 trial, 4 expired, 5 about to expire, 0, 1 and 6 failed.
	 */
	public static enum LicenseStatus {
		VALID(2), WILL_EXPIRE(5), EXPIRED(4), TERMINATE(1), TRIAL(3), ERROR(0), WG_COUNT(6), ERROR_NETWORK(0);

		private final int value;

		private LicenseStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
