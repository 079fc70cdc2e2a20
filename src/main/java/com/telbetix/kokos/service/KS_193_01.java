/*
 * Exposes three operations on a PDI engine: starting a job, reading whether a job has finished,
 * and listing jobs as a table. Each operation requires a non-empty INPUT, parses it into key-value
 * pairs with RegexManager and calls the engine caller chosen in the constructor. It then writes a
 * data node, table columns and rows, or an error message, and it catches failures and turns them
 * into error messages instead of throwing. The engine is Pentaho when the PDI_ENGINE environment
 * variable says PENTAHO in any case, and Hop otherwise; the job list reads that setting again to
 * decide whether to add a URL column.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.pdi.caller.AbstractPDICaller;
import com.telbetix.kokos.pdi.caller.PDICallerResponse;
import com.telbetix.kokos.pdi.caller.PDIJobStatus;
import com.telbetix.kokos.pdi.caller.apache.HopPDICaller;
import com.telbetix.kokos.pdi.caller.pentaho.PentahoPDICaller;
import com.telbetix.kokos.pdi.utils.PDIUtils;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the name KS_193_01, which is also the simple class name ServiceCaller loads
 * from the services package.
 */
@DocsService(name = "KS_193_01", description = "PDI integration")
public class KS_193_01 extends KokosService {

    /**
     * Chosen once per instance; when reached through ServiceCaller a new instance is built for
     * every call, so the environment variable is read on each call.
     */
    private final AbstractPDICaller pdiCaller;
    private static final Logger LOGGER = LoggerFactory.getLogger(KS_193_01.class);

    public KS_193_01() {
        // Example: PDI_ENGINE set to pentaho selects PentahoPDICaller, while unset, empty or HOP
        // all select HopPDICaller.
        if (PDIUtils.getPDICallerType() == AbstractPDICaller.PdiType.PENTAHO) {
            this.pdiCaller = new PentahoPDICaller();
        } else {
            this.pdiCaller = new HopPDICaller();
        }
    }
    /**
     * Expects INPUT holding a JOB_NAME entry and a PARAMETERS entry whose value uses the same
     * bracketed key-value form.
     */
    @ServiceMethod("RUN.JOB")
    public void runJob(Fun fun, ExecutionContext context) throws Exception {
        LOGGER.info("Request fun: {}", fun.toString());

        // Empty input is answered with an error message and no data node, so the call returns no
        // job id.
        if (fun.getINPUT() == null || fun.getINPUT().isEmpty()) {
            LOGGER.error("PDI call data has not been passed in the input field for RUN.JOB.");
            writeMessage(TelbetixMessageBuilder.builder().message("PDI call data has not been passed in the input field.").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
            return;
        }

        try {
            Map<String, String> inputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
            String job = inputMap.get("JOB_NAME");
            String parameters = inputMap.get("PARAMETERS");

            LOGGER.info("Attempting to run job: {}", job);
            // The PARAMETERS value goes through the same parser as INPUT a second time, so
            // parameter entries must be nested in the bracket form to reach the job's parameter
            // map.
            PDICallerResponse response = pdiCaller.runJob(job, RegexManager.parseKeyValueBetweenBrackets(parameters));

            // Only response code 200 counts as started; any other code reports the engine's raw
            // response text.
            if (response.getResponseCode() == 200) {
                LOGGER.info("Job execution request successful. PDI server job ID: {}", response.getJobId());
                // The job id is returned as the decode of a single node, and JOB.STS accepts it
                // back as JOB_ID.
                writeDataNode(TelbetixDataNodeBuilder.builder().obj(new TelbetixDataObj("**", "")).decode(response.getJobId()).build(), false);
            } else {
                LOGGER.error("Error launching job on PDI Engine: {}", response.getResponse());
                writeMessage(TelbetixMessageBuilder.builder().message("Error launching job on PDI Engine: " + response.getResponse()).gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
            }
        } catch (IOException e) {
            // An IOException from parsing or from the engine call lands here, and the user message
            // blames the input format in both cases.
            LOGGER.error("PDI data passed in input field is not valid or an IO error occurred. Please check the format.", e);
            writeMessage(TelbetixMessageBuilder.builder().message("PDI data passed in input field is not valid or an IO error occurred. Please check the json format.").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        } catch (Exception e) {
            // Any other failure, including an unchecked JSONException, is reported with its own
            // message appended.
            LOGGER.error("Error parsing input parameters for RUN.JOB: {}", e.getMessage(), e);
            writeMessage(TelbetixMessageBuilder.builder().message("Invalid input parameters for RUN.JOB: " + e.getMessage()).gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        }
    }

    /**
     * Expects INPUT with JOB_NAME and JOB_ID, both passed unchanged to the engine caller.
     */
    @ServiceMethod("JOB.STS")
    public void jobStatus(Fun fun, ExecutionContext context) throws Exception {
        LOGGER.info("Request fun: {}", fun.toString());

        if (fun.getINPUT() == null || fun.getINPUT().isEmpty()) {
            LOGGER.error("PDI call data has not been passed in the input field for JOB.STS.");
            writeMessage(TelbetixMessageBuilder.builder().message("PDI call data has not been passed in the input field.").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
            return;
        }

        try {
            Map<String, String> inputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
            String job = inputMap.get("JOB_NAME");
            String jobId = inputMap.get("JOB_ID");

            LOGGER.info("Getting job status for job: {} with ID: {}", job, jobId);
            // A null result means the engine gave no status for this job and is reported as an
            // error.
            PDIJobStatus response = pdiCaller.getRunningJobInfo(job, jobId);

            if (response != null) {
                // Example: the status text "finished" writes 0, while "Running" or a null status
                // text writes 1, since equalsIgnoreCase matches only the whole word.
                LOGGER.info("Job status request successful. Status: {}", response.getStatusDesc());
                // Return 0 if Finished, 1 otherwise
                writeDataNode(TelbetixDataNodeBuilder.builder().obj(new TelbetixDataObj("*", "")).decode("Finished".equalsIgnoreCase(response.getStatusDesc()) ? "0" : "1").build(), false);
            } else {
                LOGGER.error("Error getting job status on PDI server for job: {} ID: {}", job, jobId);
                writeMessage(TelbetixMessageBuilder.builder().message("Error getting job status on PDI server").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
            }
        } catch (IOException e) {
            LOGGER.error("PDI data passed in input field is not valid or an IO error occurred. Please check the format.", e);
            writeMessage(TelbetixMessageBuilder.builder().message("PDI data passed in input field is not valid. Please check the json format.").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        } catch (Exception e) {
            LOGGER.error("Error parsing input parameters for JOB.STS: {}", e.getMessage(), e);
            writeMessage(TelbetixMessageBuilder.builder().message("Invalid input parameters for JOB.STS: " + e.getMessage()).gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        }
    }

    /**
     * Expects INPUT with an optional semicolon-separated JOB_NAME list and an optional ONLY_ACT
     * flag; the result is a four- or five-column table.
     */
    @ServiceMethod("JOB.LIS")
    public void jobList(Fun fun, ExecutionContext context) throws Exception {
        LOGGER.info("Request fun: {}", fun.toString());

        if (fun.getINPUT() == null || fun.getINPUT().isEmpty()) {
            LOGGER.error("Job list function: data not passed in the input field.");
            writeMessage(TelbetixMessageBuilder.builder().message("Job list function: data not passed in the input field.").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
            return;
        }

        try {
            Map<String, String> inputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
            String jobName = inputMap.get("JOB_NAME");
            String onlyActValue = inputMap.get("ONLY_ACT");

            // Only an explicit N in any case turns the filter off; for example Y, n and an absent
            // key give true, false and true.
            boolean onlyActive = !"N".equalsIgnoreCase(onlyActValue);
            LOGGER.info("Getting list of jobs. Filter by name: '{}', Only Active: {}", jobName, onlyActive);
            List<PDIJobStatus> response;
            // Example: JOB_NAME " A ; B" becomes the list [A, B], and "A;;B" keeps an empty middle
            // entry; a missing or empty JOB_NAME passes null instead of a list.
            if (jobName != null && !jobName.isEmpty()) {
                List<String> jobList = Arrays.stream(jobName.split(";")).map(String::trim).collect(Collectors.toList());
                response = pdiCaller.getJobList(jobList, onlyActive);
            } else {
                response = pdiCaller.getJobList(null, onlyActive);
            }

            // Columns are written before any row, so an empty list still produces the header with
            // no rows.
            if (response != null) {
                LOGGER.info("Job list request successful. Found {} jobs.", response.size());
                writeDataColumn(TelbetixDataColumnBuilder.builder().name("JOBID").title("Job ID").visible(true).editable(false).build());
                writeDataColumn(TelbetixDataColumnBuilder.builder().name("JOBNAME").title("Job name").visible(true).editable(false).build());
                writeDataColumn(TelbetixDataColumnBuilder.builder().name("JOBSTATUS").title("Status").visible(true).editable(false).build());
                writeDataColumn(TelbetixDataColumnBuilder.builder().name("JOBDATE").title("Date").visible(true).editable(false).build());
                // The engine type is read from the environment again here and for each row, so the
                // URL column and URL cells follow the current setting, not the caller chosen in
                // the constructor.
                if (PDIUtils.getPDICallerType() == AbstractPDICaller.PdiType.HOP) {
                    writeDataColumn(TelbetixDataColumnBuilder.builder()
                            .obj("J1URL")
                            .name("JOBURL")
                            .title("Hop process url")
                            .visible(true)
                            .editable(false)
                            .build());
                }
                // Each row fills the cells named by the columns above; the JOBURL cell exists only
                // in the Hop branch, matching the extra column.
                for (PDIJobStatus jobStatus : response) {
                    if (PDIUtils.getPDICallerType() == AbstractPDICaller.PdiType.HOP) {

                        // The URL is built from the job id and name by HopPDICaller, and its cell
                        // obj J1 with URL lines up with the column's J1URL obj.
                        writeDataRow(TelbetixDataRowBuilder.builder()
                                .cell("JOBID", TelbetixDataCellBuilder.builder().obj("**", "***").value(jobStatus.getJobId()).editable(false).tooltip(true).build())
                                .cell("JOBNAME", TelbetixDataCellBuilder.builder().obj("**", "***").value(jobStatus.getJobName()).editable(true).tooltip(true).build())
                                .cell("JOBSTATUS", TelbetixDataCellBuilder.builder().obj("**", "**").value(jobStatus.getStatusDesc()).editable(true).tooltip(true).build())
                                .cell("JOBDATE", TelbetixDataCellBuilder.builder().obj("**", "**").value(jobStatus.getLogDate()).editable(true).tooltip(true).build())
                                .cell("JOBURL", TelbetixDataCellBuilder.builder().obj("J1", "URL")
                                        .value(HopPDICaller.getHopProcessUrl(jobStatus.getJobId(),
                                                jobStatus.getJobName()))
                                        .tooltip(true)
                                        .editable(true)
                                        .build()
                                )
                                .build());
                    } else {
                        // In both branches only the id cell is read-only; the name, status and
                        // date cells are marked editable even though their columns are not.
                        writeDataRow(TelbetixDataRowBuilder.builder()
                                .cell("JOBID", TelbetixDataCellBuilder.builder().obj("**", "***").value(jobStatus.getJobId()).editable(false).tooltip(true).build())
                                .cell("JOBNAME", TelbetixDataCellBuilder.builder().obj("**", "***").value(jobStatus.getJobName()).editable(true).tooltip(true).build())
                                .cell("JOBSTATUS", TelbetixDataCellBuilder.builder().obj("**", "**").value(jobStatus.getStatusDesc()).editable(true).tooltip(true).build())
                                .cell("JOBDATE", TelbetixDataCellBuilder.builder().obj("**", "**").value(jobStatus.getLogDate()).editable(true).tooltip(true).build())
                                .build());
                    }
                }
            } else {
                // A null list is treated as an engine error, unlike an empty list, which yields an
                // empty table.
                LOGGER.error("Error getting job list on PDI server");
                writeMessage(TelbetixMessageBuilder.builder().message("Error getting job list on PDI server").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
            }
        } catch (IOException e) {
            LOGGER.error("Job list function: PDI data passed in input field is not valid or an IO error occurred. Please check the json format.", e);
            writeMessage(TelbetixMessageBuilder.builder().message("Job list function: PDI data passed in input field is not valid. Please check the json format.").gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        } catch (JSONException e) {
            // JSONException is caught before the generic handler, so problems reading the engine's
            // response get their own message.
            LOGGER.error("Job list function: Error parsing JSON response from PDI server. {}", e.getMessage(), e);
            writeMessage(TelbetixMessageBuilder.builder().message("Job list function: Error parsing PDI server response. " + e.getMessage()).gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        } catch (Exception e) {
            // Anything else, including a failure inside the parser, is reported with its own
            // message appended.
            LOGGER.error("Error parsing input parameters for JOB.LIS: {}", e.getMessage(), e);
            writeMessage(TelbetixMessageBuilder.builder().message("Invalid input parameters for JOB.LIS: " + e.getMessage()).gravity(TelbetixMessage.TelbetixMessageGravity.ERROR).mode(TelbetixMessage.TelbetixMessageMode.PN).build());
        }
    }
}
