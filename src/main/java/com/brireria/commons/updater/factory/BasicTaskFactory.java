/*
 * Maps the type strings of task and condition elements to concrete classes. Task types are
 * compared in order against a fixed list of names. A type matching none of them is taken as a
 * fully qualified class name and instantiated by reflection, so callers can supply their own
 * AbstractTask subclasses. Condition types have only a fixed list, and an unknown one is rejected
 * with an IllegalArgumentException. A null type fails on the first equals call in either method.
 */
package com.brireria.commons.updater.factory;

import com.brireria.commons.updater.conditions.AbstractCondition;
import com.brireria.commons.updater.conditions.ColumnExistsCondition;
import com.brireria.commons.updater.conditions.ConstraintExistsCondition;
import com.brireria.commons.updater.conditions.DialectCondition;
import com.brireria.commons.updater.conditions.IndexExistsCondition;
import com.brireria.commons.updater.conditions.TableEmptyCondition;
import com.brireria.commons.updater.conditions.TableExistsCondition;
import com.brireria.commons.updater.conditions.TableNotEmptyCondition;
import com.brireria.commons.updater.conditions.TableNotExistsCondition;
import com.brireria.commons.updater.tasks.AbstractTask;
import com.brireria.commons.updater.tasks.CipherCustomPasswordsTask;
import com.brireria.commons.updater.tasks.CipherStandardPasswordsTask;
import com.brireria.commons.updater.tasks.CipherUserPasswordsTask;
import com.brireria.commons.updater.tasks.DeleteFromTask;
import com.brireria.commons.updater.tasks.DropCollumnTask;
import com.brireria.commons.updater.tasks.EchoTask;
import com.brireria.commons.updater.tasks.InsertRowTask;
import com.brireria.commons.updater.tasks.InstallReport;
import com.brireria.commons.updater.tasks.PopulationSoftwareLicenseTask;
import com.brireria.commons.updater.tasks.ResizeColumnTask;
import com.brireria.commons.updater.tasks.RunScriptTask;
import com.brireria.commons.updater.tasks.UpdateCollumnTask;

public class BasicTaskFactory extends AbstractTaskFactory {

    @Override
	public AbstractTask createEmptyTask(String type) {
        // Names are matched exactly and case-sensitively: "run.script" matches, but "Run.Script"
        // falls through to the class-name path.
        if (type.equals("run.script")) {
            return new RunScriptTask();
        }

        if (type.equals("insert.row")) {
            return new InsertRowTask();
        }

        if (type.equals("delete.from")) {
            return new DeleteFromTask();
        }

        if (type.equals("drop.column")) {
            return new DropCollumnTask();
        }

        if (type.equals("resize.column")) {
            return new ResizeColumnTask();
        }

        if (type.equals("update.column")) {
            return new UpdateCollumnTask();
        }

        if (type.equals("cipher.passes")) {
            return new CipherUserPasswordsTask();
        }

        if (type.equals("cipher.custom")) {
            return new CipherCustomPasswordsTask();
        }

        if (type.equals("cipher.standard")) {
            return new CipherStandardPasswordsTask();
        }

        if (type.equals("install.report")) {
            return new InstallReport();
        }

        if (type.equals("population.license")) {
            return new PopulationSoftwareLicenseTask();
        }

        if (type.equals("echo")) {
            return new EchoTask();
        }

        // Any failure on the reflective path, such as an unknown class, a missing no-argument
        // constructor or a class that is not a task, is rethrown as an IllegalArgumentException
        // naming the type, with the cause attached.
        try {
            return createTaskFromClassName(type);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Unsupported task type: '" + type + "'", e);
        }
    }

    /**
     * Loads the class with Class.forName and calls its accessible no-argument constructor. For
     * "my.tasks.CustomTask" the class must be on the class path and extend AbstractTask, otherwise
     * the instanceof check below throws.
     */
    protected AbstractTask createTaskFromClassName(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Object o = Class.forName(className).newInstance();
        if (o instanceof AbstractTask) {
            return (AbstractTask) o;
        } else {
            throw new IllegalArgumentException("Class " + className + " is not a subclass of AbstractTask");
        }
    }

    @Override
	public AbstractCondition createCondition(String type) {
        if (type.equals("dialect")) {
            return new DialectCondition();
        }
        if (type.equals("table.empty")) {
            return new TableEmptyCondition();
        }
        if (type.equals("table.not.empty")) {
            return new TableNotEmptyCondition();
        }
        if (type.equals("table.exists")) {
            return new TableExistsCondition();
        }
        if (type.equals("table.not.exists")) {
            return new TableNotExistsCondition();
        }
        if (type.equals("column.exists")) {
            return new ColumnExistsCondition();
        }
        if (type.equals("index.exists")) {
            return new IndexExistsCondition();
        }
        if (type.equals("constraint.exists")) {
            return new ConstraintExistsCondition();
        }

        // Reached for any other type, including differently cased names such as "Dialect".
        throw new IllegalArgumentException("Condition handler for '" + type + "' not found");
    }
}
