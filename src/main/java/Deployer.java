/*
 * Deploys or removes one VM from three command-line arguments: the VM JSON file path, the vCenter
 * JSON file path and an action name. Both files are parsed with json-simple, and the VM file's
 * fields are turned into a VM_Config carrying its network adapters. For CREATE, vmManager runs a
 * create step and then a power-on step. For DELETE, it runs power-off and then delete. Each step
 * runs on its own thread and is joined before the next starts, so the steps run strictly in
 * sequence.
 */
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.EmptyStackException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Deployer {
	public static enum ACTION{
		CREATE,DELETE
	}

	public static void main(String[] args) {

		// At least three arguments are needed; fewer throw ArrayIndexOutOfBoundsException before
		// anything is printed.
		String vmJsonConfFile = args[0];
		String vCenterDetailsFile = args[1];
		String actionName = args[2];
		
		File vmJsonConf = new File(vmJsonConfFile);
    	// Only the VM file is checked up front; a missing vCenter file surfaces later as a load
    	// failure.
    	if(! vmJsonConf.exists()) {
    		System.out.println("Could not find/load "+vmJsonConfFile);
    		throw new EmptyStackException();
    	}
    	
    	// valueOf is case-sensitive, so "create" throws IllegalArgumentException; only CREATE or
    	// DELETE pass.
    	ACTION action = ACTION.valueOf(actionName);

		//je charge le fichier json du Vcenter
		System.out.println("loading vCenter details");
		JSONObject vcenter=null;
		try (FileReader reader = new FileReader(vCenterDetailsFile)) {

			JSONParser parser = new JSONParser();
			vcenter = (JSONObject) parser.parse(reader);
			
		} catch (Exception e) {
			// A missing or malformed file is printed and stops the run.
			e.printStackTrace();
			throw new IllegalArgumentException("Could not load " + vCenterDetailsFile);
		}

		// A missing key yields null here rather than an error.
		String vCenter=(String) vcenter.get("vCenter");
		String username=(String) vcenter.get("username");
		String password=(String) vcenter.get("password");
		String dataCenter=(String) vcenter.get("dataCenter");
		String resourcePool=(String) vcenter.get("resourcePool");
		String folder=(String) vcenter.get("folder");
		String dvSwitch=(String) vcenter.get("dvSwitch");

		
		//je charge le fichier json de la VM
		System.out.println("loading VM's properties ");
		JSONObject vm=null;
		try (FileReader reader = new FileReader(vmJsonConfFile)) {

			JSONParser parser = new JSONParser();
			vm = (JSONObject) parser.parse(reader);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Could not load " + vmJsonConfFile);
		}
		
		String vm_name=(String) vm.get("hostname");
		// Numeric fields must be JSON strings such as "4", because json-simple parses a bare 4 as
		// Long and the String cast would fail.
		String ram=(String) vm.get("ram");
		String cpu=(String) vm.get("cpu");
		String num_disk=(String) vm.get("num_disk");
		String disks_sizeGB=(String) vm.get("disks_sizeGB");
		String dataStore=(String) vm.get("datastore");
		
		// Without a "networks" key nics is null and the loop below throws.
		JSONArray nics = (JSONArray) vm.get("networks");
		
		ArrayList<VM_Net_Adapter> adapters = new ArrayList<VM_Net_Adapter>();
		for (Object ob : nics) {
			JSONObject adapter=(JSONObject)ob;
			String network=(String) adapter.get("network");
			String macAdress=(String) adapter.get("macAddress");
			// Only "true" in any letter case gives true; a missing key or any other text gives
			// false.
			Boolean isDistributedPortgroup=Boolean.valueOf((String) adapter.get("is_distributed_portgroup"));
			adapters.add(new VM_Net_Adapter(network,macAdress,isDistributedPortgroup));
		}
		
		
		//configuration de la future VM
		VM_Config conf= new VM_Config(vm_name,
					Integer.valueOf(cpu),
					Integer.valueOf(ram),
					Integer.valueOf(disks_sizeGB),
					Integer.valueOf(num_disk),
					dataStore,
					adapters);
		
		if(action==ACTION.CREATE) {
			Thread create = new Thread(new vmManager(
					VM_OPERATION.CREATE,
					vCenter,
					username,
					password,
					conf,
					folder,
					resourcePool,
					dataCenter,
					dvSwitch));
	        create.start();
	        
			try {
				// Waiting here makes power-on start only after creation ends; an interrupt is
				// printed and power-on still runs.
				create.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			// Power-on gets only the host name, not the full configuration.
			Thread powerOn = new Thread(new vmManager(
					VM_OPERATION.POWER_ON,
					conf.hostName,//VM_NAME
					vCenter,
					username,
					password));
			
			powerOn.start();
			
			try {
				powerOn.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(action==ACTION.DELETE) {
			
			// Deleting still parses the whole VM file, though only hostName reaches vmManager.
			Thread powerOff = new Thread(new vmManager(
					VM_OPERATION.POWER_OFF,
					conf.hostName,//VM_NAME
					vCenter,
					username,
					password));
			
			powerOff.start();
			
			try {
				powerOff.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			// Delete starts only after the power-off thread has been joined.
			Thread delete = new Thread(new vmManager(
					VM_OPERATION.DELETE,
					conf.hostName,//VM_NAME
					vCenter,
					username,
					password));
			
			delete.start();
			
			try {
				delete.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
	}

}
