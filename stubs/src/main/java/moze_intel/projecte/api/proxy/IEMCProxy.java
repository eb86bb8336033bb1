// Stand-in for ProjectE 1.21.1's IEMCProxy: the EMC value of an item.
package moze_intel.projecte.api.proxy;

import moze_intel.projecte.api.ItemInfo;

public interface IEMCProxy {
    long getValue(ItemInfo info);
}
