/**
 * Holds one adapter's network name, MAC address and distributed-portgroup flag; the constructor
 * leaves nicName unset.
 */
public class VM_Net_Adapter {
	
	public String vLan;
	public String macAddress;
	public String nicName;
	public boolean is_distributed_portgroup;
	
	public VM_Net_Adapter( String vLan , String macAddress , boolean is_distributed_portgroup){
		this.vLan = vLan;
		this.macAddress = macAddress;
		this.is_distributed_portgroup = is_distributed_portgroup;
		
	}

}
