package tr.bradetec.smarthome.tasks;

import knx.model.ComponentConfig;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.fragments.DeviceView;

/**
 * Holds one value to read together with the gateway it belongs to. The view-based form also passes
 * read results back to that view.
 */
public class ReadItem{

		private DeviceView device = null;
		private String name = null;
		private ComponentConfig deviceInfo = null;
		private GatewayInfo linkInfo = null;

		public ReadItem(ComponentConfig m, GatewayInfo l, String n){
			this.deviceInfo = m;
			this.linkInfo = l;
			this.name = n;
		}

		public ReadItem(DeviceView vew, String n){
			this.device = vew;
			this.deviceInfo = vew.getDeviceInfo();
			this.linkInfo = vew.getKnxLinkInfo();
			this.name = n;
		}

		/**
		 * A read is issued as an ObjectBinding built from the same config and name and owned by
		 * this item's gateway.
		 */
		public ObjectBinding toWriteItem(){
			
			ObjectBinding obj = new ObjectBinding(this.deviceInfo, true, this.name, null);
			obj.setOwner(this.linkInfo);
			return obj;
		}
		
		public void setValue(String statusVal, String statusMsg, boolean fromBroadcast) {

            // Items built without a view drop the value.
            if (this.device != null){
                this.device.updateValue(statusVal, statusMsg, fromBroadcast);
            }
		}

        public String getDisplayName() {

            return this.deviceInfo.getDefaultValue(this.name);
        }

        public GatewayInfo getLinkInfo(){
            return this.linkInfo;
        }
	}
