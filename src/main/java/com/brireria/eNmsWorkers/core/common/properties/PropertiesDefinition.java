package com.brireria.eNmsWorkers.core.common.properties;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.exception.WrongArgumentsException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base for configuration holders: public fields marked with Property or Section are filled from
 * the configurator when the subclass is constructed.
 */
public abstract class PropertiesDefinition {
	VxPropertyConfigurer configurator;

	private static final Logger logger = Logger.getLogger(PropertiesDefinition.class.getName());

	/**
	 * This runs inside the base constructor, before subclass field initializers. An initializer on
	 * an annotated field would replace the loaded value afterwards.
	 */
	public PropertiesDefinition(final VxPropertyConfigurer configurator) throws Exception {

		logger.debug("Starting properties conversion.");

		// Must be assigned before setSection, which reads every value through it.
		this.configurator = configurator;

		final Map<String, String> errorMap = new HashMap<String, String>();

		// Errors are collected for the whole tree first, so one exception lists every bad key.
		setSection(this, "", errorMap);

		if (!errorMap.entrySet().isEmpty()) {
			String msg = "Parameter error map:";
			for (final Map.Entry<String, String> entry : errorMap.entrySet())
				msg += "\nParameter " + entry.getKey() + ": " + entry.getValue();
			throw new WrongArgumentsException(msg);
		}
	}

	/**
	 * Recursively assigns values to fields marked by {@link Property}
	 * 
	 * @param parent
	 *            tree structure to load properties to
	 * @param prefix
	 *            string to prepend before property name
	 * @param errorMap
	 *            error map to fill up when property is wrong
	 */
	private void setSection(final Object parent, final String prefix, final Map<String, String> errorMap) throws Exception {
		// Walks the public fields of parent's runtime class, inherited ones included. A nested
		// section extends the key, so field host in section db is read as db.host.
		logger.debug(String.format("Parsing prefix=%s", prefix));

		// for all fields:
		for (final Field field : parent.getClass().getFields()) {
			final Property property = field.getAnnotation(Property.class);
			final Section section = field.getAnnotation(Section.class);
			final String paramKey = prefix + field.getName();

			// in fields marked by Property annotation is only used as holder for configuration
			if (property != null) {
				logger.debug(String.format("Parsing property, field=%s", field.getName()));

				String strValue = configurator.getProperty(paramKey);

				// An empty default means no default.
				if ((strValue == null) && (!property.value().isEmpty())) {
					logger.debug(String.format("Default value assign for field=%s, value=%s", field.getName(), property.value()));
					strValue = property.value();
				}

				Object value = strValue;

				// Checked after the default is applied, so a required property with a non-empty
				// default never fails here.
				if ((strValue == null) && (property.required())) {
					errorMap.put(paramKey, "Missing required property.");
				}

				// Non-String types need a public constructor taking one String, as Integer has. A
				// type without one is recorded as a parse error.
				if ((strValue != null) && (field.getType() != String.class)) { // property is not string
					try {
						// try using constructor to create value of specific type
						final Constructor<?> constructor = field.getType().getConstructor(String.class);
						if (constructor != null) {
							logger.debug(String.format("Creating property value with constructor, field=%s", field.getName()));
							value = constructor.newInstance(strValue);
						}
					} catch (final Exception e) {
						logger.error(String.format("Could not parse property, field=%s", field.getName()), e);
						errorMap.put(paramKey, "Could not parse property: " + e.getMessage());
					}
				}

				// A missing optional property sets a non-primitive field to null, replacing any earlier value.
				if (!errorMap.containsKey(paramKey) && !((value == null) && field.getType().isPrimitive()))
					field.set(parent, value);
			}

			// fields marked by Section annotation are instantiated and their properties parsed recursively
			if (section != null) {
				logger.debug(String.format("Parsing section, field=%s", field.getName()));
				// The section type must have a public constructor taking the declaring class,
				// which is the form a public non-static inner class has.
				final Object child = field.getType().getConstructor(field.getDeclaringClass()).newInstance(parent);
				field.set(parent, child);
				setSection(child, paramKey + ".", errorMap);
			}
		}
	}
}
