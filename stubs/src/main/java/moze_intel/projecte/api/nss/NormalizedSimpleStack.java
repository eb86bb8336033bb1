// Stand-in for ProjectE 1.21.1's NormalizedSimpleStack: a node of ProjectE's EMC mapping.
package moze_intel.projecte.api.nss;

public interface NormalizedSimpleStack {
}
