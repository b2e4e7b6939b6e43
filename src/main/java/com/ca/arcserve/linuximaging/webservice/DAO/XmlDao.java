package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPointItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import java.util.List;

public class XmlDao {

	public String findHbbuPathbyMachine(String arg0, String arg1) {
		throw new UnsupportedOperationException("TODO");
	}

	public List<BackupMachine> getHBBUMachineList(String arg0) {
		throw new UnsupportedOperationException("TODO");
	}

	public RecoveryPoint getRecoveryPointFromSessionForHBBU(String arg0, String arg1) {
		throw new UnsupportedOperationException("TODO");
	}

	public List<RecoveryPoint> getRecoveryPointList(String arg0, String arg1) {
		throw new UnsupportedOperationException("TODO");
	}

	public List<BackupMachine> getTapeMachine(String arg0) {
		throw new UnsupportedOperationException("TODO");
	}

	public void loadAssuredRecoveryTestResult(String arg0, RecoveryPoint arg1) {
		throw new UnsupportedOperationException("TODO");
	}

	public List<RecoveryPointItem> parseXmlToPointItem(String arg0) {
		throw new UnsupportedOperationException("TODO");
	}
}
