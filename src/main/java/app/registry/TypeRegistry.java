/*
 * Builds a lookup from Class to Provider out of a set of Registration objects when constructed.
 */
package app.registry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import provider.Provider;

//
// Maps each registered class to its provider
//
public class TypeRegistry
{
  private final Map registry = new HashMap();

  public TypeRegistry(Set set)
  {
    Iterator iterator = set.iterator();
    do
    {
      if (!iterator.hasNext())
      {
        return;
      }

      // Each set element must be a Registration or the cast throws. If a Class appears more than
      // once, the last one iterated wins.
      TypeRegistry.Registration registration = (TypeRegistry.Registration)iterator.next();
      registry.put(registration.getType(), registration.getProvider());
    } while (true);
  }

  public static class Registration
  {
    /**
     * provider holds the Class key and type holds the Provider value; getType returns the former
     * and getProvider the latter.
     */
    private final Class provider;
    private final Provider type;

    public Registration(Class p_provider, Provider p_type)
    {
      provider = p_provider;
      type = p_type;
    }

    final Provider getProvider()
    {
      return this.type;
    }

    final Class getType()
    {
      return this.provider;
    }
  }
}
