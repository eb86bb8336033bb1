// Stand-in for ProjectE 1.21.1's IMappingCollector: where a mapper sets values.
package moze_intel.projecte.api.mapper.collector;

public interface IMappingCollector<T, V extends Comparable<V>> {
    void setValueBefore(T something, V value);
}
