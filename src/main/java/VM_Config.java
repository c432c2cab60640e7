/*
 * Holds one VM's settings as public fields, which Deployer fills from the VM JSON file and passes
 * to vmManager.
 */
import java.util.ArrayList;

public class VM_Config {
	
	public String hostName;
	public Integer vCpuCount;
	public Integer ramGB;
	public Integer diskSpaceGB;
	public Integer numberDisks;
	public String dataStore;
	public ArrayList<VM_Net_Adapter> net_adapters;
	
	
	/**
	 * Only hostName is set here; every other field stays null.
	 */
	public VM_Config(String hostName){
		this.hostName  = hostName;
	}
	
	public VM_Config(String hostName,
						Integer vCpuCount,
						Integer ram,
						Integer diskSpace,
						Integer num_disks,
						String dataStore,
						ArrayList<VM_Net_Adapter> net_adapters) {
		this.hostName  = hostName;
		this.vCpuCount = vCpuCount;
		this.ramGB = ram;
		this.diskSpaceGB = diskSpace;
		this.dataStore = dataStore;
		this.numberDisks = num_disks;
		this.net_adapters = net_adapters;
	}

}
