/*
 * Holds column-name arrays per table as nested classes, so query code can name a table's columns
 * through its class. Only some tables list their columns; the others, and SketchTable.value, are
 * null.
 */
package tr.bradetec.smarthome.database;

public final class DbSchema {
	
	public static class ScheduledTaskTable {
		public static final String[] columns = null;
	}
	
	public static class AlarmTable {
		public static final String[] columns = null;
	}
	
	public static class CameraTable {
		public static final String[] columns = null;
	}
	
	public static class ParamsTable {
		/**
		 * Column name string "value", usable on its own because this table's columns array is
		 * null.
		 */
		public static final String value = "value";
		public static final String[] columns = null;
	}
	
	public static class SketchTable {
		public static final String value = null;
		public static final String[] columns = null;
	}
	
	public static class MainMenuTable {
		/**
		 * A query given this array returns its columns in this order, so cursor index 0 is
		 * MainMenuID; every non-null array here starts with its table's ID column.
		 */
		public static final String[] columns = {
			"MainMenuID", 
			"MenuKey",
			"Position",
			"IsEnable"
		};
	}
	
	public static class ScenarioDeviceTable {
		public static final String[] columns = {
			"_ID",
			"ScenarioID",
			"DeviceID", 
			"ValueParam",
			"IsVirtual"
		};
	}
	
	public static class ScenarioTable {
		public static final String[] columns = {
			"ScenarioID",
			"ScenarioIndex",
			"Description",
			"GroupAddress",
			"KnxLinkID"
		};
	}
	
	public static class DeviceTable {
		/**
		 * KnxLinkID appears here and in ScenarioTable under the same name as KnxLinkTable's first
		 * column.
		 */
		public static final String[] columns = {
			"DeviceID",
			"KnxLinkID",
			"Description",
			"Type",
			"DatapointType",
			"ReadAddress",
			"WriteAddress",
			"CurrentValue",
			"Parameters"
		};
	}
	
	public static class KnxLinkTable {
		public static final String[] columns = {
			"KnxLinkID",
			"Description",
			"Type",
			"Host",
			"HostPort",
			"Parameters"
		};
	}
	
	public static class LocationTable {
		public static final String[] columns = {
			"LocationID",
			"ParentID",
			"Description",
			"Type",
			"OrderNo"
		};
	}

}
