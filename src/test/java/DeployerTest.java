/*
 * Integration tests that run Deployer.main against a local vCenter endpoint, then query the
 * inventory directly to check what changed. Name ordering makes create run before delete, so
 * delete removes the machine that create built. The expected values follow the example files: 2
 * CPUs, 4096 MB, two 10 GB disks, one standard and one distributed network card.
 */
import static org.junit.Assert.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.vmware.vim25.*;
import com.vmware.vim25.mo.*;

// Needs the vCenter stand-in (stubs/vcenter/start) on localhost:8989.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeployerTest {

	private static VirtualMachine findVm() throws Exception {
		ServiceInstance si = new ServiceInstance(new URL("https://localhost:8989/sdk"), "admin", "secret", true);
		// Returns null when no VM of that name exists.
		return (VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", "example-vm");
	}

	@Test
	public void create() throws Exception {
		Deployer.main(new String[] { "examples/vm.json", "examples/vcenter.json", "CREATE" });
		VirtualMachine vm = findVm();
		// Expects the machine to be powered on after the CREATE run.
		assertEquals(VirtualMachinePowerState.poweredOn, vm.getRuntime().getPowerState());
		VirtualHardware hardware = vm.getConfig().getHardware();
		assertEquals(2, hardware.getNumCPU());
		assertEquals(4096, hardware.getMemoryMB());
		ArrayList<Long> disks = new ArrayList<Long>();
		ArrayList<VirtualEthernetCard> nics = new ArrayList<VirtualEthernetCard>();
		for (VirtualDevice device : hardware.getDevice()) {
			if (device instanceof VirtualDisk)
				disks.add(((VirtualDisk) device).getCapacityInKB());
			if (device instanceof VirtualEthernetCard)
				nics.add((VirtualEthernetCard) device);
		}
		// 10L << 20 is 10485760 KB, which is what create computes for a diskSpaceGB of 10.
		assertEquals(List.of(10L << 20, 10L << 20), disks);
		assertEquals(2, nics.size());
		// Relies on the network cards coming back in adapter order: standard network first,
		// distributed port group second.
		assertEquals("VM Network", ((VirtualEthernetCardNetworkBackingInfo) nics.get(0).getBacking()).getDeviceName());
		assertEquals("00:50:56:aa:bb:01", nics.get(0).getMacAddress());
		DistributedVirtualSwitchPortConnection port = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) nics.get(1).getBacking()).getPort();
		assertNotNull(port.getSwitchUuid());
		// A non-null key shows that the adapter's vLan name matched a port group on the switch.
		assertNotNull(port.getPortgroupKey());
	}

	@Test
	public void delete() throws Exception {
		Deployer.main(new String[] { "examples/vm.json", "examples/vcenter.json", "DELETE" });
		// Depends on create having run earlier under name ordering.
		assertNull(findVm());
	}

	@Test(expected = EmptyStackException.class)
	public void missingVmFile() {
		// A VM file that does not exist is expected to surface as an EmptyStackException from
		// Deployer.
		Deployer.main(new String[] { "missing.json", "examples/vcenter.json", "CREATE" });
	}
}
