/*
 * Builds the schema type system for this package once, when the class initializes, by reflectively
 * constructing the XMLBeans implementation with this holder class as its argument, and shares it
 * as a constant.
 */
package schemaorg_apache_xmlbeans.system.s3633686056EF338359DDF83114B85F46;

import java.lang.reflect.Constructor;

import org.apache.xmlbeans.SchemaTypeSystem;

public class TypeSystemHolder
{
	/**
	 * A failure in loadTypeSystem surfaces as a class initialization error, so the class cannot be
	 * used.
	 */
	public static final SchemaTypeSystem typeSystem = loadTypeSystem();

	private static final SchemaTypeSystem loadTypeSystem()
	{
		SchemaTypeSystem r = null;

		// Loaded reflectively so this will link without xbean
    	Class holder = null;
    	Class sts = null;
		try
		{
			holder = TypeSystemHolder.class;
			// Uses this class's own loader, so the implementation resolves from wherever
			// TypeSystemHolder was loaded.
			ClassLoader loader = holder.getClassLoader();
			sts =
				Class.forName(
					"org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl",
					true,
					loader);

			// Picks the public constructor taking one Class and passes TypeSystemHolder itself.
			Class[] loadarg = new Class[] { Class.class };
			Object[] invarg = new Object[] { holder };

			Constructor cc = sts.getConstructor(loadarg);
			r = (SchemaTypeSystem) cc.newInstance(invarg);
		}
		catch (ClassNotFoundException tolerable)
		{
			throw new RuntimeException(
				"Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: "
					+ "make sure xbean.jar is on the classpath.",
				tolerable);
		}
		catch (Exception inconvenient)
		{
			throw new RuntimeException(
				"Could not instantiate SchemaTypeSystemImpl ("
					+ inconvenient.toString()
					+ "): is the version of xbean.jar correct?",
				inconvenient);
		}

		return r;
	}

	private TypeSystemHolder()
	{
		super();
	}
}
