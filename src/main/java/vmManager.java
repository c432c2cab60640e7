/*
 * Connects to a vCenter server through the vSphere API and carries out one virtual machine
 * operation (create, power on, power off or delete) on the VM named by the config's host name. run
 * opens a ServiceInstance session, dispatches on the operation, blocks until the resulting task
 * finishes, prints the outcome and then logs out. create builds a complete config spec from a SCSI
 * controller, the configured disks and E1000 network cards, each wrapped by device as an add
 * change. It submits the spec to the named folder and resource pool inside the named datacenter,
 * while the other operations locate the VM by name through findVm.
 */
import java.net.URL;
import java.util.ArrayList;

import com.vmware.vim25.*;
import com.vmware.vim25.mo.*;

/**
 * Each instance performs exactly one operation when run, so several machines can be handled on
 * separate threads.
 */
public class vmManager implements Runnable {

	private VM_OPERATION operation;
	private String vCenter;
	private String username;
	private String password;
	private VM_Config conf;
	private String folder;
	private String resourcePool;
	private String dataCenter;
	private String dvSwitch;

	/**
	 * Delegates first and only then stores the full config, replacing the bare VM_Config the other
	 * constructor builds; conf must be non-null because its host name is read before delegation.
	 */
	public vmManager(VM_OPERATION operation, String vCenter, String username, String password, VM_Config conf,
			String folder, String resourcePool, String dataCenter, String dvSwitch) {
		this(operation, conf.hostName, vCenter, username, password);
		this.conf = conf;
		this.folder = folder;
		this.resourcePool = resourcePool;
		this.dataCenter = dataCenter;
		this.dvSwitch = dvSwitch;
	}

	public vmManager(VM_OPERATION operation, String vmName, String vCenter, String username, String password) {
		this.operation = operation;
		this.conf = new VM_Config(vmName);
		this.vCenter = vCenter;
		this.username = username;
		this.password = password;
	}

	public void run() {
		ServiceInstance si = null;
		try {
			si = new ServiceInstance(new URL("https://" + vCenter + "/sdk"), username, password, true);
			Task task;
			switch (operation) {
			case CREATE: task = create(si); break;
			// A null host lets the server choose where to power on; if findVm finds nothing, the
			// resulting NullPointerException lands in the catch below.
			case POWER_ON: task = findVm(si).powerOnVM_Task(null); break;
			case POWER_OFF: task = findVm(si).powerOffVM_Task(); break;
			case DELETE: task = findVm(si).destroy_Task(); break;
			default: throw new UnsupportedOperationException(operation.name());
			}
			String result = task.waitForTask();
			// On failure the task's error message is appended, so the printed line reads, say,
			// "POWER_ON vm1 error: <message>".
			if (!Task.SUCCESS.equals(result))
				result += ": " + task.getTaskInfo().getError().getLocalizedMessage();
			System.out.println(operation + " " + conf.hostName + " " + result);
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so a caller of run never sees the failure.
			e.printStackTrace();
		} finally {
			// si stays null when the connection itself failed, so logout runs only for a session
			// that was opened.
			if (si != null)
				si.getServerConnection().logout();
		}
	}

	private VirtualMachine findVm(ServiceInstance si) throws Exception {
		// Searches the whole inventory and returns the first entity with that name, or null when
		// none matches.
		return (VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", conf.hostName);
	}

	private Task create(ServiceInstance si) throws Exception {
		// Later folder, resource pool and switch lookups are scoped to this datacenter.
		InventoryNavigator dc = new InventoryNavigator(new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datacenter", dataCenter));
		String ds = "[" + conf.dataStore + "]";
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setName(conf.hostName);
		spec.setGuestId("otherGuest");
		spec.setNumCPUs(conf.vCpuCount);
		// For example ramGB 4 gives 4096 MB; the long multiply keeps the product from overflowing
		// int.
		spec.setMemoryMB(conf.ramGB * 1024L);
		VirtualMachineFileInfo files = new VirtualMachineFileInfo();
		files.setVmPathName(ds);
		spec.setFiles(files);

		ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<VirtualDeviceConfigSpec>();
		VirtualLsiLogicController scsi = new VirtualLsiLogicController();
		// Each disk refers to this key through setControllerKey, tying it to this controller
		// within the same spec.
		scsi.setKey(1000);
		scsi.setBusNumber(0);
		scsi.setSharedBus(VirtualSCSISharing.noSharing);
		devices.add(device(scsi, null));
		for (int i = 0; i < conf.numberDisks; i++) {
			VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
			backing.setFileName(ds);
			backing.setDiskMode("persistent");
			VirtualDisk disk = new VirtualDisk();
			disk.setBacking(backing);
			disk.setControllerKey(scsi.getKey());
			disk.setUnitNumber(i);
			// Gigabytes to kilobytes: diskSpaceGB 10 gives 10 * 1024 * 1024 = 10485760 KB.
			disk.setCapacityInKB(conf.diskSpaceGB * 1024L * 1024);
			// The create file operation makes the server allocate a new disk file on the
			// datastore.
			devices.add(device(disk, VirtualDeviceConfigSpecFileOperation.create));
		}
		for (VM_Net_Adapter adapter : conf.net_adapters) {
			VirtualEthernetCard nic = new VirtualE1000();
			if (adapter.is_distributed_portgroup) {
				DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) dc.searchManagedEntity("DistributedVirtualSwitch", dvSwitch);
				DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
				port.setSwitchUuid(dvs.getUuid());
				// If no port group name equals vLan the key stays unset; if several match, the
				// last one wins.
				for (DistributedVirtualPortgroup pg : dvs.getPortgroup())
					if (pg.getName().equals(adapter.vLan))
						port.setPortgroupKey(pg.getKey());
				VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
				backing.setPort(port);
				nic.setBacking(backing);
			} else {
				VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
				backing.setDeviceName(adapter.vLan);
				nic.setBacking(backing);
			}
			// A null MAC lets the server generate one; otherwise the given address is set as
			// manual.
			nic.setAddressType(adapter.macAddress == null ? "generated" : "manual");
			nic.setMacAddress(adapter.macAddress);
			devices.add(device(nic, null));
		}
		// Changes are sent in the order controller, disks, then network cards in adapter order.
		spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));

		Folder vmFolder = (Folder) dc.searchManagedEntity("Folder", folder);
		ResourcePool pool = (ResourcePool) dc.searchManagedEntity("ResourcePool", resourcePool);
		return vmFolder.createVM_Task(spec, pool, null);
	}

	/**
	 * A null fileOperation is passed for devices that need no backing file, such as the controller
	 * and network cards.
	 */
	private static VirtualDeviceConfigSpec device(VirtualDevice device, VirtualDeviceConfigSpecFileOperation fileOperation) {
		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
		spec.setOperation(VirtualDeviceConfigSpecOperation.add);
		spec.setFileOperation(fileOperation);
		spec.setDevice(device);
		return spec;
	}
}
