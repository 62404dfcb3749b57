/*
 * Holds what is needed to read one value: a device config, a key into it and the owning gateway,
 * plus an optional DeviceView that receives read results.
 */
package tr.bradetec.smarthome.tasks;

import knx.model.ComponentConfig;
import knx.model.GatewayInfo;
import knx.model.ObjectBinding;
import tr.bradetec.smarthome.fragments.DeviceView;

public class ReadItem{

		private DeviceView device = null;
		private String key = null;
		private ComponentConfig deviceInfo = null;
		private GatewayInfo linkInfo = null;

		public ReadItem(ComponentConfig deviceInfo, GatewayInfo linkInfo, String key){
			this.deviceInfo = deviceInfo;
			this.linkInfo = linkInfo;
			this.key = key;
		}

		/**
		 * The view supplies both the config and the gateway, so it must not be null.
		 */
		public ReadItem(DeviceView view, String key){
			this.device = view;
			this.deviceInfo = view.getDeviceInfo();
			this.linkInfo = view.getKnxLinkInfo();
			this.key = key;
		}

		/**
		 * A read is issued as an ObjectBinding built from the same config and key and owned by
		 * this item's gateway.
		 */
		public ObjectBinding toReadBinding(){
			
			ObjectBinding obj = new ObjectBinding(this.deviceInfo, true, this.key, null);
			obj.setOwner(this.linkInfo);
			return obj;
		}
		
		public void setValue(String value, String groupAddress, boolean fromBroadcast) {

            // Items built with the config constructor have no view, so read results for them are
            // dropped.
            if (this.device != null){
                this.device.updateValue(value, groupAddress, fromBroadcast);
            }
		}

        public String getReadAddress() {

            // The key is looked up as a default value in the config, and the result is what
            // setValue receives as groupAddress.
            return this.deviceInfo.getDefaultValue(this.key);
        }

        public GatewayInfo getLinkInfo(){
            return this.linkInfo;
        }
	}
