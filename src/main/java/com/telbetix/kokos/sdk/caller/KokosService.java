/*
 * Base class for services that run FUNs. execute picks the method whose ServiceMethod value
 * matches the FUN's function name and invokes it reflectively with the FUN and the context. Around
 * that call it records the FUN as RUNNING, then FAILED or COMPLETED, through the tracking DAO.
 * execute also stores the printer, the output stream and the context in fields. The write methods
 * and executeFun use those fields, so these helpers work only once execute has set them. The write
 * methods only forward to the printer: some pass the stream, others pass just the item.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.exception.KokosNotFoundException;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.FunStatus;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCursor;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.batch.BatchUtils;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureMeta;

public abstract class KokosService {
    
    /**
     * Set by execute for the current FUN and shared by all write methods.
     */
    protected TelbetixDataStructurePrinter printer;
    protected OutputStream out;

    public void execute(Fun fun, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer)
            throws Throwable {
        this.printer = printer;
        this.out = out;
        // Stored before the service method runs, so executeFun can run nested FUNs in the same
        // context.
        this.context = context;
        String meId = MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId();

        // Save the status FunStatus.RUNNING
        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.RUNNING, null);

        Method method = null;
        // Retrieve the appropriate method in the service
        for (Method m : this.getClass().getMethods()) {
           if (m.isAnnotationPresent(ServiceMethod.class)) {
                ServiceMethod funMethod = m.getAnnotation(ServiceMethod.class);
                if (funMethod != null) {
                     if (funMethod.value().equals(fun.getFunction())) {
                         method = m;
                    break;
                    }
                }
            }
        }
        // When no method matches, FAILED is tracked with the not-found exception before it is
        // thrown, so the tracking record shows the failure.
        if (method == null) {
            KokosNotFoundException e = new KokosNotFoundException(
                    "Method " + fun.getFunction() + " not declared for service " + fun.getService());
            // Save the status FunStatus.FAILED
            BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);
            throw e;
        }
        try {            
            // The target method must take the FUN and the context, in that order.
            method.invoke(this, fun, context);
        } catch (InvocationTargetException e) {
            // Save the status FunStatus.FAILED
            BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.FAILED, e);
            // Rethrowing the cause hands callers the service's own exception rather than the
            // reflection wrapper; the tracking record gets the wrapper.
            throw e.getCause();
        }
        // Save the status FunStatus.COMPLETED
        BatchUtils.getTrackingDAO(context).trackFun(meId, context, fun, FunStatus.COMPLETED, null);
    }

    public void writeDataNode(TelbetixDataNode node, boolean hasChildren) throws Exception {
        printer.printTelbetixDataNode(out, node, hasChildren);
    }

    public void writeDataNodeClosure() throws Exception {
        printer.printTelbetixDataNodeClosure(out);
    }

    public void writeDataColumns(List<TelbetixDataColumn> columns) throws Exception {
        printer.printTelbetixDataColumns(out, columns);
    }

    public void writeDataColumn(TelbetixDataColumn column) throws Exception {
        printer.printTelbetixDataColumn(out, column);
    }

    public void writeDataRow(TelbetixDataRow row) throws Exception {
        printer.printTelbetixDataRow(out, row);
    }

	/**
	 * Unlike the writers above, this passes no stream to the printer. writeButtons through
	 * writeMeta do the same, while writeRawData passes out.
	 */
	public void writeMessage(TelbetixMessage... message) throws Exception {
		printer.printMessage(message);
	}

    public void writeRawData(String xml) throws Exception {
        printer.printTelbetixRawData(out, xml);
    }

	public void writeButtons(List<TelbetixDataNode> buttons) throws Exception {
		printer.printButtons(buttons);
	}

	public void writeSch(TelbetixSch sch) {
		printer.printTelbetixSch(sch);
	}

	public void writeLayout(TelbetixLayout lay) {
		printer.printTelbetixLayout(lay);
	}

	public void writeAction(TelbetixAction... actions) {
		printer.printAction(actions);
	}

	public void writeSetup(TelbetixSetup setup) {
		printer.printSetup(setup);		
	}	
	
	public void writeCursor(TelbetixCursor cursor) {
		printer.printCursor(cursor);
	}

	public void writeVariable(TelbetixVariable... variable) {
		printer.printVariable(variable);
	}

	public void writeMeta(TelbetixDataStructureMeta meta) {
		printer.printMeta(meta);
	}

	/** The context of the FUN this service runs, for the FUNs it runs in turn. */
	protected ExecutionContext context;

	/** Runs another FUN in this service's context and reads its answer; an ERROR message throws. */
	public <T extends TelbetixDataStructure> T executeFun(Fun fun, Class<T> responseType) throws Exception {
		return context.executeFun(fun, responseType);
	}
}
