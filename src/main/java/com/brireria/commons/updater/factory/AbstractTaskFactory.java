/*
 * Turns a parsed XML task element into an AbstractTask with its conditions and properties, leaving
 * the choice of concrete task and condition classes to subclasses. setup must run first, since
 * createTask reads every attribute through the stored parser and passes the stored application and
 * file to each task. Conditions come from each conditions/condition child and properties from
 * properties/property children. Both kinds are registered on the task or condition through the
 * shared INode interface.
 */
package com.brireria.commons.updater.factory;

import com.brireria.commons.updater.INode;
import com.brireria.commons.updater.XmlParser;
import com.brireria.commons.updater.conditions.AbstractCondition;
import com.brireria.commons.updater.tasks.AbstractTask;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractTaskFactory {

    private Logger logger = Logger.getLogger(this.getClass());
	private File file;
	private XmlParser parser;
	private String application;

	/**  Basic setup. */
	public void setup(XmlParser parser, String application, File file) {
		this.file = file;
		this.parser = parser;
		this.application = application;
	}

    /**  Implement this for create your own tasks. */
    public abstract AbstractTask createEmptyTask(String type);

    /**  Implement this for create your own conditions. */
    public abstract AbstractCondition createCondition(String type);

    /**
     * The type attribute selects the concrete class before any other attribute is copied.
     * Conditions are registered before the task's own properties.
     */
    public AbstractTask createTask(Node node) {
        String type = parser.getValue("type", node);
        AbstractTask task = createEmptyTask(type);
        task.setType(type);
        task.setApplication(application);
        task.setId(parser.getValue("id", node), file);
        task.setAuthor(parser.getValue("author", node));
        task.setRunatstartup(parser.getValue("runatstartup", node));
        task.setRuniffailed(parser.getValue("runiffailed", node));
        registerConditions(task, node);
        registerProperties(task, node);
        return task;
    }

    private void registerConditions(AbstractTask task, Node node) {
        NodeList nodes = parser.getNodeList("conditions/condition", node);

        for (int i = 0; i < nodes.getLength(); i++) {
            NamedNodeMap attributes = nodes.item(i).getAttributes();

            // Every condition element needs a type attribute, which decides the condition class.
            String conditionType = attributes.getNamedItem("type")
                    .getNodeValue();

            AbstractCondition condition = createCondition(conditionType);

            // Every attribute, type included, becomes a condition property, and nested property
            // elements are registered after them.
            for (int j = 0; j < attributes.getLength(); j++) {
                Node item = attributes.item(j);
                condition.registerProperty(item.getNodeName(), item.getNodeValue());
            }
            registerProperties(condition, nodes.item(i));
            task.registerCondition(condition);
        }
    }

    private void registerProperties(final INode target, final Node node) {
        NodeList properties = parser.getNodeList("properties/property", node);

        for (int i = 0; i < properties.getLength(); i++) {
            NamedNodeMap attributes = properties.item(i).getAttributes();
            Node keyNode = attributes.getNamedItem("name");
            Node valNode = attributes.getNamedItem("value");
            String key = keyNode == null ? null : keyNode.getNodeValue();
            String val = valNode == null ? null : valNode.getNodeValue();
            // A property missing either its name or its value attribute is logged with the file
            // and skipped, rather than failing the whole task.
            if (key == null || val == null) {
                logger.error("malformed property (" + key + ","
                        + val + ") in file " + file);
            } else {
                target.registerProperty(key, val);
            }
        }
    }
}
