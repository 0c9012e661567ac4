/*
 * Serves change-log data for capacity, absence and assignment records as a REST resource under
 * "/log". Each GET endpoint asks the injected log controller for a collection of change-log
 * entities and builds an .xlsx workbook from it with Apache POI. It writes that workbook to a temp
 * file and streams the file back as an attachment, deleting it after sending. The POST endpoints
 * return the authors, resources or projects a client can filter by, each wrapped in a one-key map
 * rendered as JSON. No state is kept between requests: each call builds its own workbook and file.
 */
package net.renvalia.jira.planning.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import net.renvalia.jira.planning.controller.ILogController;
import net.renvalia.jira.planning.model.LabelValueModel;
import net.renvalia.jira.planning.model.QueryAbsenceLogModel;
import net.renvalia.jira.planning.model.QueryAssignmentLogModel;
import net.renvalia.jira.planning.model.QueryCapacityLogModel;
import net.renvalia.jira.planning.model.ao.AbsenceChangeLog;
import net.renvalia.jira.planning.model.ao.AssignmentChangeLog;
import net.renvalia.jira.planning.model.ao.CapacityChangeLog;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/log")
@Produces({MediaType.APPLICATION_JSON})
public class LogService {
	// Shared by the three workbook builders, which log write failures rather than throw them.
	private static Logger log = LoggerFactory.getLogger(LogService.class);
	
	// Source of every log collection and every filter list this resource returns.
	private final ILogController logController;
	private final JiraAuthenticationContext authContext;
	private final LocaleManager defaultLocaleManager;
	private final DateTimeFormatter dateTimeFormatter;
	
	// Number format pattern for change-date cells. It is handed unchanged to POI's data-format
	// table, so the spreadsheet program interprets it when the file is opened.
	private static final String DATE_TIME_FORMAT = "dd.mm.yyyy hh:mm";
	// Pattern for the from and to date cells, which carry no time part.
	private static final String DATE_FORMAT = "dd.mm.yyyy";
	
	// All four dependencies arrive through the constructor.
	public LogService(JiraAuthenticationContext authContext,
						LocaleManager defaultLocaleManager,
						ILogController logController,
						DateTimeFormatter dateTimeFormatter) {
		// checkNotNull throws NullPointerException at construction if any dependency is missing,
		// so every field is non-null once a request arrives.
		this.authContext = checkNotNull(authContext);
		this.defaultLocaleManager = checkNotNull(defaultLocaleManager);
		this.logController = checkNotNull(logController);
		this.dateTimeFormatter =  checkNotNull(dateTimeFormatter);
	}
	
	@GET 
	@Produces("application/vnd.ms-excel")
	@Path("myCapacityLog")
	public Response getCapacityLog() {	
		// The "my" endpoints take no path parameters and query with "any" author, resource and
		// date ("-1", -1 and -1).
		Collection<CapacityChangeLog> logs = logController.getCapacityChangeLogs("-1", -1, -1L);		
		// This response path is shared by all six spreadsheet endpoints. It builds the file, wraps
		// it so it is removed after streaming, and names the download after the temp file.
		File excelOutput = getExcelForCapacityLog(logs);
		ResponseBuilder response = Response.ok(deleteAfterSending(excelOutput));
		// The attachment disposition makes browsers save the body as a file. Its name is the temp
		// file's generated name: "capacity-log", then a random part, then ".xlsx".
		response.header("Content-Disposition", "attachment; filename=" + excelOutput.getName());
		return response.build();
	}
	
	@GET 
	@Produces("application/vnd.ms-excel")
	@Path("myAbsenceLog")
	public Response getAbsenceLog() {	
		// Same "any" query as myCapacityLog, run against absence entries.
		Collection<AbsenceChangeLog> logs = logController.getAbsenceChangeLogs("-1", -1, -1L);		
		File excelOutput = getExcelForAbsenceLog(logs);
		ResponseBuilder response = Response.ok(deleteAfterSending(excelOutput));
		response.header("Content-Disposition", "attachment; filename=" + excelOutput.getName());
		return response.build();
	}
	
	@GET 
	@Produces("application/vnd.ms-excel")
	@Path("myAssignmentLog")
	public Response getAssignmentLog() {	
		// Assignment queries take one extra filter, the project, so four "any" values are passed
		// instead of three.
		Collection<AssignmentChangeLog> logs = logController.getAssignmentChangeLogs("-1", -1, -1, -1L);		
		File excelOutput = getExcelForAssignmentLog(logs);
		ResponseBuilder response = Response.ok(deleteAfterSending(excelOutput));
		response.header("Content-Disposition", "attachment; filename=" + excelOutput.getName());
		return response.build();
	}
	
	@GET 
	@Produces("application/vnd.ms-excel")
	@Path("capacityLog/{author}/{selectedResource}/{date}")
	public Response getCapacityChangeLog(@PathParam("author") String author,
			@PathParam("selectedResource") Integer selectedResource,
			@PathParam("date") Long date) {
		// The path segments go to the controller as received. JAX-RS converts the Integer and Long
		// segments from the URL text and rejects non-numeric ones before this method runs.
		Collection<CapacityChangeLog> logs = logController.getCapacityChangeLogs(author, selectedResource, date);
		// When the controller returns null, the response is a 201 with no body, and no workbook or
		// temp file is created.
		if (logs == null) {
			return Response.status(Response.Status.CREATED).build();
		}		
		File excelOutput = getExcelForCapacityLog(logs);
		ResponseBuilder response = Response.ok(deleteAfterSending(excelOutput));
		response.header("Content-Disposition", "attachment; filename=" + excelOutput.getName());
		return response.build();
	}
	
	@GET 
	@Produces("application/vnd.ms-excel")
	@Path("absenceLog/{author}/{selectedResource}/{date}")
	public Response getAbsenceChangeLog(@PathParam("author") String author,
			@PathParam("selectedResource") Integer selectedResource,
			@PathParam("date") Long date) {
		Collection<AbsenceChangeLog> logs = logController.getAbsenceChangeLogs(author, selectedResource, date);		
		// Same null handling as the capacity endpoint.
		if (logs == null) {
			return Response.status(Response.Status.CREATED).build();
		}	
		File excelOutput = getExcelForAbsenceLog(logs);
		ResponseBuilder response = Response.ok(deleteAfterSending(excelOutput));
		response.header("Content-Disposition", "attachment; filename=" + excelOutput.getName());
		return response.build();
	}
	
	@GET 
	@Produces("application/vnd.ms-excel")
	@Path("assignmentLog/{author}/{selectedProject}/{selectedResource}/{date}")
	public Response getAssignmentChangeLog(@PathParam("author") String author,
			@PathParam("selectedProject") Integer selectedProject,
			@PathParam("selectedResource") Integer selectedResource,
			@PathParam("date") Long date) {
		// Project comes before resource here, matching both the URL template order and the
		// controller's parameter order.
		Collection<AssignmentChangeLog> logs = logController.getAssignmentChangeLogs(author, selectedProject, selectedResource, date);		
		if (logs == null) {
			return Response.status(Response.Status.CREATED).build();
		}	
		File excelOutput = getExcelForAssignmentLog(logs);
		ResponseBuilder response = Response.ok(deleteAfterSending(excelOutput));
		response.header("Content-Disposition", "attachment; filename=" + excelOutput.getName());
		return response.build();
	}
	
	/** Sends the workbook's temp file and deletes it once it is written to the response. */
	private static StreamingOutput deleteAfterSending(final File file) {
		// JAX-RS calls write after the resource method has returned, while it serializes the
		// response. The file must therefore survive until then, and deleting it inside write ties
		// its lifetime to the download.
		return new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException {
				try {
					Files.copy(file.toPath(), output);
				} finally {
					// The delete runs in finally, so the temp file is removed even when the copy
					// fails, for example when the client disconnects mid-download. The boolean
					// result of delete is ignored.
					file.delete();
				}
			}
		};
	}
	
	@POST
  	@Path("capacityAuthorList")
	public Response getCapacityAuthorList(QueryCapacityLogModel query) {
		// Wrapping the collection under a fixed key makes the JSON body an object such as
		// {"authorList": [...]} rather than a bare array.
		final Map<String, Collection<String>> returnMap = new HashMap<String, Collection<String>>();
		final Collection<String> returnList = logController.getCapacityAuthorList();
		returnMap.put("authorList", returnList);
		return Response.ok(returnMap).build();
  	}
	
	@POST
  	@Path("absenceAuthorList")
	public Response getAbsenceAuthorList(QueryAbsenceLogModel query) {
		final Map<String, Collection<String>> returnMap = new HashMap<String, Collection<String>>();
		final Collection<String> returnList = logController.getAbsenceAuthorList();
		returnMap.put("authorList", returnList);
		return Response.ok(returnMap).build();
  	}
	
	@POST
  	@Path("assignmentAuthorList")
	public Response getAssignmentAuthorList(QueryAssignmentLogModel query) {
		final Map<String, Collection<String>> returnMap = new HashMap<String, Collection<String>>();
		final Collection<String> returnList = logController.getAssignmentAuthorList();
		returnMap.put("authorList", returnList);
		return Response.ok(returnMap).build();
  	}

	@POST
  	@Path("capacityResourceList")
	public Response getCapacityResourceList(QueryCapacityLogModel query) {
		// Same shape as the author lists, but the items are LabelValueModel entries stored under
		// "resourceList".
		final Map<String, Collection<LabelValueModel>> returnMap = new HashMap<String, Collection<LabelValueModel>>();
		final Collection<LabelValueModel> returnList = logController.getCapacityResourceList();
		returnMap.put("resourceList", returnList);
		return Response.ok(returnMap).build();
  	}
	
	@POST
  	@Path("absenceResourceList")
	public Response getAbsenceResourceList(QueryAbsenceLogModel query) {
		final Map<String, Collection<LabelValueModel>> returnMap = new HashMap<String, Collection<LabelValueModel>>();
		final Collection<LabelValueModel> returnList = logController.getAbsenceResourceList();
		returnMap.put("resourceList", returnList);
		return Response.ok(returnMap).build();
  	}
	
	@POST
  	@Path("assignmentProjectList")
	public Response getAssignmentProjectList(QueryAssignmentLogModel query) {
		final Map<String, Collection<LabelValueModel>> returnMap = new HashMap<String, Collection<LabelValueModel>>();
		// Only the assignment log has a project filter, so only it offers a project list, under
		// the key "projectList".
		final Collection<LabelValueModel> returnList = logController.getAssignmentProjectList();
		returnMap.put("projectList", returnList);
		return Response.ok(returnMap).build();
  	}
	
	@POST
  	@Path("assignmentResourceList")
	public Response getAssignmentResourceList(QueryAssignmentLogModel query) {
		final Map<String, Collection<LabelValueModel>> returnMap = new HashMap<String, Collection<LabelValueModel>>();
		final Collection<LabelValueModel> returnList = logController.getAssignmentResourceList();
		returnMap.put("resourceList", returnList);
		return Response.ok(returnMap).build();
  	}
	
	// Builds one sheet with a header row plus one row per log entry, in the collection's iteration
	// order. It then saves the workbook to a new temp file, which the caller owns and must delete;
	// deleteAfterSending does that.
	private File getExcelForCapacityLog(Collection<CapacityChangeLog> logs) {
		Workbook wb = new XSSFWorkbook();
		XSSFSheet sheet = (XSSFSheet) wb.createSheet("CapacityLog");
		CreationHelper createHelper = wb.getCreationHelper();
		// Both styles are created once per workbook and reused for every date cell rather than
		// created per cell.
		CellStyle dateStyle = wb.createCellStyle();
		CellStyle dateTimeStyle = wb.createCellStyle();
		dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_FORMAT));
		dateTimeStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_TIME_FORMAT));
		
		
		// Row 0 holds the seven column titles, so data rows start at index 1.
		Row header = sheet.createRow(0);
		
		Cell headerCell = header.createCell(0);
		headerCell.setCellValue("ID");
		
		headerCell = header.createCell(1);
		headerCell.setCellValue("Author");
		
		headerCell = header.createCell(2);
		headerCell.setCellValue("Resource");
		
		headerCell = header.createCell(3);
		headerCell.setCellValue("Change Date");
		
		headerCell = header.createCell(4);
		headerCell.setCellValue("From Date");
		
		headerCell = header.createCell(5);
		headerCell.setCellValue("To Date");
		
		headerCell = header.createCell(6);
		headerCell.setCellValue("Value (h)");
		
		// i is the sheet row index for the current entry. With three entries, rows 1, 2 and 3 are
		// written and the loop leaves i at 4.
		int i = 1;
	    for(CapacityChangeLog capacityChangeLog : logs){
	    	Row row = sheet.createRow(i);
	    	Cell cell = row.createCell(0);
	    	cell.setCellValue(capacityChangeLog.getID());
	    	cell = row.createCell(1);
	    	cell.setCellValue(capacityChangeLog.getAuthor());
	    	
	    	cell = row.createCell(2);
	    	// Both the linked resource and its id are checked, so an entry with no resource gets
	    	// an empty text cell instead of a NullPointerException.
	    	if (capacityChangeLog.getResource() != null && capacityChangeLog.getResource().getResourceId() != null) {
	    		cell.setCellValue(capacityChangeLog.getResource().getResourceId());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(3);
	    	// The style is set before the value, so even the empty-string fallback cell carries
	    	// the date format.
	    	cell.setCellStyle(dateTimeStyle);
	    	if (capacityChangeLog.getChangeDate() != null) {
	    		cell.setCellValue(capacityChangeLog.getChangeDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(4);
	    	cell.setCellStyle(dateStyle);
	    	if (capacityChangeLog.getFromDate() != null) {
	    		cell.setCellValue(capacityChangeLog.getFromDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(5);
	    	cell.setCellStyle(dateStyle);
	    	if (capacityChangeLog.getToDate() != null) {
	    		cell.setCellValue(capacityChangeLog.getToDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(6);
	    	// An empty string is written instead of leaving the cell absent, so every data row has
	    	// all seven cells.
	    	if (capacityChangeLog.getCapacityValue() != null) {
	    		cell.setCellValue(capacityChangeLog.getCapacityValue());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	i++;
	    }
	    
	    // A1:G1 spans columns A to G, the seven header cells from ID to Value (h), so the filter
	    // dropdowns sit on the header row only.
	    sheet.setAutoFilter(CellRangeAddress.valueOf("A1:G1"));  
	    // Only the three date columns, indices 3 to 5, are sized to fit their content; the other
	    // columns keep the default width.
	    sheet.autoSizeColumn(3);
	    sheet.autoSizeColumn(4);
	    sheet.autoSizeColumn(5);
	    
	    FileOutputStream fileOut = null;
	    String prefix = "capacity-log";
	    String suffix = ".xlsx";
	    File tempFile = null;
		try {
			// createTempFile inserts a random part between prefix and suffix, so concurrent
			// requests get distinct files in the system temp directory.
			tempFile = File.createTempFile(prefix, suffix);
			fileOut = new FileOutputStream(tempFile);
			// The order is: write the workbook, close the stream, then close the workbook. Closing
			// the stream completes the file on disk before it is streamed back.
			wb.write(fileOut);
			fileOut.close();
			wb.close();
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return tempFile;
	}
	
	
	// Same layout and steps as the capacity workbook, with the absence value in the last column.
	private File getExcelForAbsenceLog(Collection<AbsenceChangeLog> logs) {
		Workbook wb = new XSSFWorkbook();
		XSSFSheet sheet = (XSSFSheet) wb.createSheet("AbsenceLog");
		CreationHelper createHelper = wb.getCreationHelper();
		CellStyle dateStyle = wb.createCellStyle();
		CellStyle dateTimeStyle = wb.createCellStyle();
		dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_FORMAT));
		dateTimeStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_TIME_FORMAT));
		
		
		Row header = sheet.createRow(0);
		
		Cell headerCell = header.createCell(0);
		headerCell.setCellValue("ID");
		
		headerCell = header.createCell(1);
		headerCell.setCellValue("Author");
		
		headerCell = header.createCell(2);
		headerCell.setCellValue("Resource");
		
		headerCell = header.createCell(3);
		headerCell.setCellValue("Change Date");
		
		headerCell = header.createCell(4);
		headerCell.setCellValue("From Date");
		
		headerCell = header.createCell(5);
		headerCell.setCellValue("To Date");
		
		headerCell = header.createCell(6);
		headerCell.setCellValue("Value (h)");
		
		int i = 1;
	    // Rows follow the iteration order of the collection the controller returned.
	    for(AbsenceChangeLog absenceChangeLog : logs){
	    	Row row = sheet.createRow(i);
	    	Cell cell = row.createCell(0);
	    	cell.setCellValue(absenceChangeLog.getID());
	    	cell = row.createCell(1);
	    	cell.setCellValue(absenceChangeLog.getAuthor());
	    	
	    	cell = row.createCell(2);
	    	if (absenceChangeLog.getResource() != null && absenceChangeLog.getResource().getResourceId() != null) {
	    		cell.setCellValue(absenceChangeLog.getResource().getResourceId());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(3);
	    	cell.setCellStyle(dateTimeStyle);
	    	if (absenceChangeLog.getChangeDate() != null) {
	    		cell.setCellValue(absenceChangeLog.getChangeDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(4);
	    	cell.setCellStyle(dateStyle);
	    	if (absenceChangeLog.getFromDate() != null) {
	    		cell.setCellValue(absenceChangeLog.getFromDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(5);
	    	cell.setCellStyle(dateStyle);
	    	if (absenceChangeLog.getToDate() != null) {
	    		cell.setCellValue(absenceChangeLog.getToDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(6);
	    	if (absenceChangeLog.getAbsenceValue() != null) {
	    		cell.setCellValue(absenceChangeLog.getAbsenceValue());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	i++;
	    }
	    
	    sheet.setAutoFilter(CellRangeAddress.valueOf("A1:G1"));  
	    sheet.autoSizeColumn(3);
	    sheet.autoSizeColumn(4);
	    sheet.autoSizeColumn(5);
	    
	    FileOutputStream fileOut = null;
	    // The prefix sets the download name, keeping absence files distinct from the other two
	    // kinds.
	    String prefix = "absence-log";
	    String suffix = ".xlsx";
	    File tempFile = null;
		try {
			tempFile = File.createTempFile(prefix, suffix);
			fileOut = new FileOutputStream(tempFile);
			wb.write(fileOut);
			fileOut.close();
			wb.close();
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return tempFile;
	}
	
	// Same construction as the capacity workbook, but a Project column is inserted at index 3.
	// This shifts the dates and value one column right, for eight columns in all.
	private File getExcelForAssignmentLog(Collection<AssignmentChangeLog> logs) {
		Workbook wb = new XSSFWorkbook();
		XSSFSheet sheet = (XSSFSheet) wb.createSheet("AssignmentLog");
		CreationHelper createHelper = wb.getCreationHelper();
		CellStyle dateStyle = wb.createCellStyle();
		CellStyle dateTimeStyle = wb.createCellStyle();
		dateStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_FORMAT));
		dateTimeStyle.setDataFormat(createHelper.createDataFormat().getFormat(DATE_TIME_FORMAT));
		
		
		Row header = sheet.createRow(0);
		
		Cell headerCell = header.createCell(0);
		headerCell.setCellValue("ID");
		
		headerCell = header.createCell(1);
		headerCell.setCellValue("Author");
		
		headerCell = header.createCell(2);
		headerCell.setCellValue("Resource");
		
		headerCell = header.createCell(3);
		headerCell.setCellValue("Project");
		
		headerCell = header.createCell(4);
		headerCell.setCellValue("Change Date");
		
		headerCell = header.createCell(5);
		headerCell.setCellValue("From Date");
		
		headerCell = header.createCell(6);
		headerCell.setCellValue("To Date");
		
		headerCell = header.createCell(7);
		headerCell.setCellValue("Value (h)");
		
		int i = 1;
	    for(AssignmentChangeLog assignmentChangeLog : logs){
	    	Row row = sheet.createRow(i);
	    	Cell cell = row.createCell(0);
	    	cell.setCellValue(assignmentChangeLog.getID());
	    	cell = row.createCell(1);
	    	cell.setCellValue(assignmentChangeLog.getAuthor());
	    	
	    	cell = row.createCell(2);
	    	if (assignmentChangeLog.getResource() != null && assignmentChangeLog.getResource().getResourceId() != null) {
	    		cell.setCellValue(assignmentChangeLog.getResource().getResourceId());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(3);
	    	// The project id is filled like the resource id: the cell is empty when the mapping or
	    	// its id is missing.
	    	if (assignmentChangeLog.getProjectMapping() != null && assignmentChangeLog.getProjectMapping().getProjectId() != null) {
	    		cell.setCellValue(assignmentChangeLog.getProjectMapping().getProjectId());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(4);
	    	// Change date sits at index 4 here, not 3, because of the Project column before it.
	    	cell.setCellStyle(dateTimeStyle);
	    	if (assignmentChangeLog.getChangeDate() != null) {
	    		cell.setCellValue(assignmentChangeLog.getChangeDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(5);
	    	cell.setCellStyle(dateStyle);
	    	if (assignmentChangeLog.getFromDate() != null) {
	    		cell.setCellValue(assignmentChangeLog.getFromDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(6);
	    	cell.setCellStyle(dateStyle);
	    	if (assignmentChangeLog.getToDate() != null) {
	    		cell.setCellValue(assignmentChangeLog.getToDate());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	cell = row.createCell(7);
	    	if (assignmentChangeLog.getAssignmentValue() != null) {
	    		cell.setCellValue(assignmentChangeLog.getAssignmentValue());
	    	} else {
	    		cell.setCellValue("");
	    	}
	    	
	    	i++;
	    }
	    
	    // The date columns are indices 4 to 6 in this sheet, again because of the extra Project
	    // column.
	    sheet.autoSizeColumn(4);
	    sheet.autoSizeColumn(5);
	    sheet.autoSizeColumn(6);
	    // A1:H1 covers the eight header cells, ID through Value (h).
	    sheet.setAutoFilter(CellRangeAddress.valueOf("A1:H1"));  
	    
	    FileOutputStream fileOut = null;
	    String prefix = "assignment-log";
	    String suffix = ".xlsx";
	    File tempFile = null;
		try {
			// Same temp-file naming, write order and logged-not-thrown error handling as the
			// capacity workbook.
			tempFile = File.createTempFile(prefix, suffix);
			fileOut = new FileOutputStream(tempFile);
			wb.write(fileOut);
			fileOut.close();
			wb.close();
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return tempFile;
	}
}
