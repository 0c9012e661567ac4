/*
 * Serves the admin board's REST endpoints and implements IConfigResourceService on top of Jira's
 * global plugin settings. Every stored value sits under a key that begins with the Config class
 * name, so the methods that write, read and remove a setting must build the same key text.
 * Capacity defaults, colors and thresholds are written by the save operation of put, read back
 * with fallbacks by getCapacityConfigValues, and removed again by reset. Analytics keys are found
 * by reflecting on this class's own String constants through getStaticStringValue, and
 * calculateAnalyticsBackgroundColor and calculateAnalyticsFontColor compare a relative difference
 * against the stored thresholds to pick a color. Most endpoints that change settings first reject
 * callers who are not system administrators with 401.
 */
package net.renvalia.jira.planning.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.renvalia.jira.planning.controller.IFilterController;
import net.renvalia.jira.planning.controller.IProjectMappingController;
import net.renvalia.jira.planning.controller.IResourceController;
import net.renvalia.jira.planning.model.AnalyticsConfigModel;
import net.renvalia.jira.planning.model.Config;
import net.renvalia.jira.planning.model.ao.Resource;
import net.renvalia.jira.planning.service.IConfigResourceService;
import net.renvalia.jira.planning.util.ResourcePlaningUtil;
import net.renvalia.jira.planning.util.ValidationUtil;

@Path("/adminBoard")
public class ConfigResourceService implements IConfigResourceService
{
  public static final String                  CONFIG_PROPERTY_REMOVE_ASSIGNMENT = "REMOVE_ASSIGNMENT";
  public final static String                  CONFIG_VALUE_REMOVE_COMPLETE_ASSIGNMENT = "REMOVE_COMPLETE_ASSIGNMENT";
  public final static String                  CONFIG_VALUE_REMOVE_FUTURE_ASSIGNMENT = "REMOVE_FUTURE_ASSIGNMENT";
  
  // default analytics settings keys, looked up by field name
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_0 = "default.analytics.difference.threshold.0";
  /**
   * Each of these values is appended directly to the Config class name, with no separator, to form
   * the settings key, and the same value is passed to the i18n resolver as the key for the
   * fallback text when nothing is stored.
   */
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_1 = "default.analytics.difference.threshold.1";
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_2 = "default.analytics.difference.threshold.2";
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_3 = "default.analytics.difference.threshold.3";
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_COLOR_0 = "default.analytics.difference.color.0";
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_COLOR_1 = "default.analytics.difference.color.1";
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_COLOR_2 = "default.analytics.difference.color.2";
  public static final String DEFAULT_ANALYTICS_DIFFERENCE_COLOR_3 = "default.analytics.difference.color.3";
  /**
   * Font color keys, read by getAnalyticsFontColor with the same stored-value-then-i18n-text
   * fallback as the difference colors.
   */
  public static final String DEFAULT_ANALYTICS_FONT_COLOR_0 = "default.analytics.font.color.0";
  public static final String DEFAULT_ANALYTICS_FONT_COLOR_1 = "default.analytics.font.color.1";
  public static final String DEFAULT_ANALYTICS_FONT_COLOR_2 = "default.analytics.font.color.2";
  public static final String DEFAULT_ANALYTICS_FONT_COLOR_3 = "default.analytics.font.color.3";
  /**
   * Key for the analytics number format; getAnalyticsNumberFormat and setAnalyticsNumberFormat
   * both build it as the Config class name followed by this text.
   */
  public static final String DEFAULT_ANALYTICS_NUMBER_FORMAT = "default.analytics.number.format";
  
  /**
   * Collaborators set once by the constructor; the settings factory is asked for a fresh global
   * settings object on every read or write rather than holding one.
   */
  private final UserManager            userManager;
  private final IResourceController       resourceController;
  private final IProjectMappingController projectMappingController;
  private final PluginSettingsFactory  pluginSettingsFactory;
  private final TransactionTemplate    transactionTemplate;
  private final IFilterController filterController;
  private final I18nResolver i18nResolver;
  private final JiraAuthenticationContext authContext;

  /**
   * Built-in weekday capacities used by getCapacityConfigValues when no value is stored: 8.0 for
   * Monday to Friday and 0.0 for Saturday and Sunday.
   */
  private final Double CAPACITY = new Double(8.0d);
  
  // index 0 is Sunday
  private Double[] WEEKLY_CAPA = {new Double(0), CAPACITY, CAPACITY, CAPACITY, CAPACITY, CAPACITY, new Double(0)};

  /**
   * Each dependency goes through checkNotNull, so a missing one throws NullPointerException here
   * instead of failing later inside a request.
   */
  public ConfigResourceService(UserManager userManager,
      PluginSettingsFactory pluginSettingsFactory,
      TransactionTemplate transactionTemplate,
      IResourceController resourceController,
      IProjectMappingController projectMappingController,
      IFilterController filterController,
      I18nResolver i18nResolver, JiraAuthenticationContext authContext)
  {
    this.userManager = checkNotNull(userManager);
    this.pluginSettingsFactory = checkNotNull(pluginSettingsFactory);
    this.transactionTemplate = checkNotNull(transactionTemplate);
    this.resourceController = checkNotNull(resourceController);
    this.projectMappingController = checkNotNull(projectMappingController);
    this.filterController = checkNotNull(filterController);
    this.i18nResolver = checkNotNull(i18nResolver);
    this.authContext = checkNotNull(authContext);
  }

  /**
   * Returns the current capacity defaults as JSON for the admin board, with every unset value
   * already replaced by its fallback.
   */
  @GET
  @Path("admin")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response get(@Context HttpServletRequest request)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    // An anonymous request yields a null user key; both that case and a non-system-admin get 401
    // before any settings are read.
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    // The read runs through the SAL transaction template, and the Config that
    // getCapacityConfigValues returns becomes the response body.
    return Response.ok(transactionTemplate.execute(new TransactionCallback<Object>()
    {
      public Object doInTransaction()
      {
        return getCapacityConfigValues();
      }
    })).build();
  }

  /**
   * Returns an empty string when the week is acceptable and a localized message otherwise;
   * validateWeekDay tells the two apart with isEmpty().
   */
  private String validateWeekSum(Config model)
  {
    Double retval;
    try 
    {
      retval = ValidationUtil.sumWeekValues(
          model.getMondayValue()
          , model.getTuesdayValue()
          , model.getWednesdayValue()
          , model.getThursdayValue()
          , model.getFridayValue()
          , model.getSaturdayValue()
          , model.getSundayValue()
            );
    }
    catch (Exception e)
    {
      // Any exception thrown while summing the seven days is reported as a number-format error
      // instead of being rethrown.
      return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
    }
    
    // The allowed weekly total is decided by ValidationUtil.validateSingleWeekValue, not here.
    if (!ValidationUtil.validateSingleWeekValue(retval))
    {
      return i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.week");
    }
    
    return "";
  }
  
  /**
   * Checks run in a fixed order and the first failure wins: the changed day must convert to a
   * number, then pass the single-day check, and only then is the whole week's total checked. The
   * week check reads all seven days from config, so one day can pass alone and still be rejected
   * because of the sum. An empty string means valid.
   */
  private String validateWeekDay(Config config, Double value)
  {
    String retval = "";
    
    if(!ValidationUtil.validateWeekConvertableNumbers(value))
    {
      retval = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
      return retval;
    }
    
    if(!ValidationUtil.validateWeekDay(value))
    {
      retval = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.day");
      return retval;
    }
    
    String weekSumErrorMessage = validateWeekSum(config);
    if (!weekSumErrorMessage.isEmpty())
    {
      retval = weekSumErrorMessage;
      return retval;
    }
    
    return retval;
  }
  
  /**
   * Accepts -1 through 150 inclusive; returns an empty string for a valid value and a localized
   * message otherwise.
   */
  private String validateThreshold(Integer value)
  {
    String retval = "";
    
    // null is only possible case of not number
    if (value == null)
    {
      retval = i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format");
    }
    else
    {
      // Example: -2 gives the lower-minimum message, -1 and 150 pass, and 151 gives the maximum
      // message.
      if (value.intValue() < -1)
      {
        retval = i18nResolver.getText("naomi.templates.js.jirarp.admin.board.message.validate.threshold.lower.minimum");
      }
      else if (value.intValue() > 150)
      {
        retval = i18nResolver.getText("naomi.templates.js.jirarp.admin.board.message.validate.threshold.lower.bigger.maximum");
      }
    }
    
    return retval;
  }
  
  /**
   * Only presence and length are checked: null or empty gives the absent message, any length other
   * than seven gives the length message, and the characters themselves are not inspected.
   */
  private String validateColor(String color)
  {
    String retval = "";
    
    if (color == null || color.length() == 0)
    {
      retval = i18nResolver.getText("naomi.templates.js.jirarp.admin.board.message.validate.color.absent");
    }
    else if (color.length() != 7)
    {
      retval = i18nResolver.getText("naomi.templates.js.jirarp.admin.board.message.validate.color.length");
    }
    
    return retval;
  }
  
  /**
   * One endpoint serves both live field validation and saving, chosen by the operation text in the
   * JSON body. Validation branches return 200 with the same Config carrying an error message,
   * which is empty when the field is valid; save and any unrecognized operation fall through to
   * 204 with no body.
   */
  @POST
  @Path("admin")
  @Consumes({ MediaType.APPLICATION_JSON })
  public Response put(final Config config, @Context HttpServletRequest request) {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    // The operation must be non-null because equals is called on it, and it is read before
    // config.reset() runs.
    String operation = config.getOperation();
    config.reset();
    // Each weekday branch validates only the day that changed, but validateWeekDay also checks the
    // week total from the whole config.
    if (operation.equals("mondayValueChanged") )
    {
      Double value = config.getMondayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("tuesdayValueChanged") )
    {
      Double value = config.getTuesdayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("wednesdayValueChanged") )
    {
      Double value = config.getWednesdayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("thursdayValueChanged") )
    {
      Double value = config.getThursdayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("frdayValueChanged") )
    {
      // The Friday branch matches the operation text exactly as spelled in this condition, so the
      // client must send that same string.
      Double value = config.getFridayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("saturdayValueChanged") )
    {
      Double value = config.getSaturdayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("sundayValueChanged") )
    {
      Double value = config.getSundayValue();
      config.setErrorMessage(validateWeekDay(config, value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("weeksToDisplayChanged") )
    {
      // Weeks to display must lie between 0 and 20 inclusive; for example 21 gives the maximum
      // message and 0 passes.
      Integer value = config.getWeeksToDisplay();
      
      // null is only possible case of not number
      if (value == null)
      {
        config.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.capacity.board.message.validate.no.number.format"));
      }
      else
      {
        if (value < 0)
        {
          config.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.admin.board.message.validate.displayed.weeks.lower.minimum"));
        }
        else if (value > 20)
        {
          config.setErrorMessage(i18nResolver.getText("naomi.templates.js.jirarp.admin.board.message.validate.displayed.weeks.bigger.maximum"));
        }
      }
      
      return Response.ok(config).build();
    }
    else if (operation.equals("thresholdOneChanged") )
    {
      // The three threshold branches share validateThreshold and differ only in which getter
      // supplies the value.
      Integer value = config.getThreshold1();
      config.setErrorMessage(validateThreshold(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("thresholdTwoChanged") )
    {
      Integer value = config.getThreshold2();
      config.setErrorMessage(validateThreshold(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("thresholdThreeChanged") )
    {
      Integer value = config.getThreshold3();
      config.setErrorMessage(validateThreshold(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("colorOneChanged") )
    {
      // colorOne to colorFour map to the fine, light, middle and bad colors in that order, all
      // checked by validateColor.
      String value = config.getColorFine();
      config.setErrorMessage(validateColor(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("colorTwoChanged") )
    {
      String value = config.getColorLight();
      config.setErrorMessage(validateColor(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("colorThreeChanged") )
    {
      String value = config.getColorMiddle();
      config.setErrorMessage(validateColor(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("colorFourChanged") )
    {
      String value = config.getColorBad();
      config.setErrorMessage(validateColor(value));
      
      return Response.ok(config).build();
    }
    else if (operation.equals("save"))
    {
      // Values are written as received inside one transaction; the Config returned by
      // getCapacityConfigValues is discarded and the caller still gets 204.
      transactionTemplate.execute(new TransactionCallback<Object>()
      {
        public Object doInTransaction()
        {
          // Compose key for storing plugin settings
          PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
          // toString() requires the seven day values, weeks to display and the four colors to be
          // non-null, or a NullPointerException ends the save; these keys must match those read in
          // getCapacityConfigValues and removed in reset.
          pluginSettings.put(Config.class.getName() + ".default.capacity.monday", config.getMondayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.capacity.tuesday", config.getTuesdayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.capacity.wednesday", config.getWednesdayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.capacity.thursday", config.getThursdayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.capacity.friday", config.getFridayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.capacity.saturday", config.getSaturdayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.capacity.sunday", config.getSundayValue().toString());
          pluginSettings.put(Config.class.getName() + ".default.weeks.to.display", config.getWeeksToDisplay().toString());
          
          pluginSettings.put(Config.class.getName() + ".default.color.fine", config.getColorFine().toString());
          pluginSettings.put(Config.class.getName() + ".default.color.light", config.getColorLight().toString());
          pluginSettings.put(Config.class.getName() + ".default.color.middle", config.getColorMiddle().toString());
          pluginSettings.put(Config.class.getName() + ".default.color.bad", config.getColorBad().toString());
          
          // Thresholds are turned into text by concatenation, so unlike the lines above a null
          // threshold does not throw here and is stored as the text "null".
          pluginSettings.put(Config.class.getName() + ".default.threshold.1", config.getThreshold1() + "");
          pluginSettings.put(Config.class.getName() + ".default.threshold.2", config.getThreshold2() + "");
          pluginSettings.put(Config.class.getName() + ".default.threshold.3", config.getThreshold3() + "");

          return getCapacityConfigValues();
        }
      });
    }
    
    // Reached by the save branch and by any operation text that matched none of the branches
    // above.
    return Response.noContent().build();
  }
  
  /**
   * Assembles the analytics settings: four difference colors, thresholds 0 to 2 and the number
   * format, each taken from storage or from its i18n fallback.
   */
  @GET
  @Path("analyticsConfiguration")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response getAnalyticsConfiguration(@Context HttpServletRequest request)
  {
    AnalyticsConfigModel returnModel = new AnalyticsConfigModel();
    
    returnModel.setColor0(getAnalyticsColor(0));
    returnModel.setColor1(getAnalyticsColor(1));
    returnModel.setColor2(getAnalyticsColor(2));
    returnModel.setColor3(getAnalyticsColor(3));

    returnModel.setThreshold0(getAnalyticsThreshold(0));
    returnModel.setThreshold1(getAnalyticsThreshold(1));
    returnModel.setThreshold2(getAnalyticsThreshold(2));
    
    returnModel.setNumberFormat(getAnalyticsNumberFormat());
    
    return Response.ok(returnModel).build();
    
  }
  
  /**
   * Only fields that are non-null in the body are written, so a partial body leaves the other
   * stored analytics values unchanged. The response echoes the received model rather than
   * rereading storage.
   */
  @POST
  @Path("analyticsConfiguration")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response setAnalyticsConfiguration(@Context HttpServletRequest request, AnalyticsConfigModel analyticsConfigModel)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    // One settings object serves every write below.
    PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
    // Store the given values in the plugin settings
    
    if (analyticsConfigModel.getColor0() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_COLOR_0, analyticsConfigModel.getColor0());
    }
    if (analyticsConfigModel.getColor1() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_COLOR_1, analyticsConfigModel.getColor1());
    }
    if (analyticsConfigModel.getColor2() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_COLOR_2, analyticsConfigModel.getColor2());
    }
    if (analyticsConfigModel.getColor3() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_COLOR_3, analyticsConfigModel.getColor3());
    }
    if (analyticsConfigModel.getThreshold0() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_0, analyticsConfigModel.getThreshold0() + "");
    }
    if (analyticsConfigModel.getThreshold1() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_1, analyticsConfigModel.getThreshold1() + "");
    }
    if (analyticsConfigModel.getThreshold2() != null)
    {
      pluginSettings.put(Config.class.getName() + DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_2, analyticsConfigModel.getThreshold2() + "");
    }
    if (analyticsConfigModel.getNumberFormat() != null)
    {
      // Goes through setAnalyticsNumberFormat so the key matches the one getAnalyticsNumberFormat
      // reads.
      setAnalyticsNumberFormat(analyticsConfigModel.getNumberFormat());
    }
    
    return Response.ok(analyticsConfigModel).build();
    
  }
  
  /**
   * Works on the user from the authentication context, not on the request, so it needs a logged-in
   * user whose id maps to a resource; otherwise user or resource is null and the dereference
   * throws. The response is the count returned by the filter controller.
   */
  @POST
  @Path("resetFilterForCurrentUser")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response getResetFilterContext(@Context HttpServletRequest request)
  {
    ApplicationUser user = authContext.getLoggedInUser();
    Resource resource = resourceController.getResourceByMappedResourceId(user.getId());
    Integer id = resource.getID();
    Integer number = filterController.resetFiltersForResourceId(id);
    return Response.ok(number).build(); 
  }
  
  @POST
  @Path("resetAllFilter")
  public Response getResetContext(@Context HttpServletRequest request)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    int number = filterController.resetAllFilters();
    return Response.ok(number).build(); 
  }
  
  @POST
  @Path("resetResources")
  public Response resetResources(@Context HttpServletRequest request)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    int number = resourceController.resetAllResources();
    return Response.ok(number).build(); 
  }
  
  @POST
  @Path("resetProjectMappings")
  public Response resetProjectMappings(@Context HttpServletRequest request)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    int number = projectMappingController.resetAllProjectMappings();
    return Response.ok(number).build(); 
  }
  
  /**
   * Resets in two phases: each resource's four stored filter strings are first overwritten with an
   * empty string, then the fifteen capacity default keys are removed inside a transaction. The
   * filter writes happen before and outside that transaction.
   */
  @POST
  @Path("reset")
  @Produces({ MediaType.APPLICATION_JSON })
  public Response reset(@Context HttpServletRequest request)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    Resource[] resources = resourceController.getResources();
    for (int i = 0; i < resources.length; i++)
    {
      Resource resource = resources[i];
      
      // clear all stored filters of the resource
      setCapacityFilterString(resource.getResourceId(), "");
      setAbsenceFilterString(resource.getResourceId(), "");
      setPlanResourceFilterString(resource.getResourceId(), "");
      setPlanProjectFilterString(resource.getResourceId(), "");
    }
    
    return Response.ok(transactionTemplate.execute(new TransactionCallback<Object>()
    {
      public Object doInTransaction()
      {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        Config config = new Config();
        
        // Remove the stored default settings
        settings.remove(Config.class.getName() + ".default.capacity.monday");
        settings.remove(Config.class.getName() + ".default.capacity.tuesday");
        settings.remove(Config.class.getName() + ".default.capacity.wednesday");
        settings.remove(Config.class.getName() + ".default.capacity.thursday");
        settings.remove(Config.class.getName() + ".default.capacity.friday");
        settings.remove(Config.class.getName() + ".default.capacity.saturday");
        settings.remove(Config.class.getName() + ".default.capacity.sunday");
        settings.remove(Config.class.getName() + ".default.weeks.to.display");
        
        settings.remove(Config.class.getName() + ".default.color.fine");
        settings.remove(Config.class.getName() + ".default.color.light");
        settings.remove(Config.class.getName() + ".default.color.middle");
        settings.remove(Config.class.getName() + ".default.color.bad");
        
        settings.remove(Config.class.getName() + ".default.threshold.1");
        settings.remove(Config.class.getName() + ".default.threshold.2");
        settings.remove(Config.class.getName() + ".default.threshold.3");

        // The response is a freshly constructed Config, so its values come from the Config
        // constructor rather than from the fallbacks of getCapacityConfigValues.
        return config;
      }
    })).build();
  }

  /**
   * Reads sixteen keys, the fifteen written by save plus the display mode, and replaces each
   * missing or empty value with a default. Stored text that does not parse as a number throws
   * NumberFormatException instead of falling back.
   */
  @Override
  public Config getCapacityConfigValues()
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

    Config config = new Config();
    String monday = null;
    String tuesday = null;
    String wednesday = null;
    String thursday = null;
    String friday = null;
    String saturday = null;
    String sunday = null;
    String weeksToDisplay = null;
    String displayMode = null;
    String colorFine = null;
    String colorLight = null;
    String colorMiddle = null;
    String colorBad = null;
    String threshold1 = null;
    String threshold2 = null;
    String threshold3 = null;
    
    // Read the stored plugin settings
    monday = (String) settings.get(Config.class.getName() + ".default.capacity.monday");
    tuesday = (String) settings.get(Config.class.getName() + ".default.capacity.tuesday");
    wednesday = (String) settings.get(Config.class.getName() + ".default.capacity.wednesday");
    thursday = (String) settings.get(Config.class.getName() + ".default.capacity.thursday");
    friday = (String) settings.get(Config.class.getName() + ".default.capacity.friday");
    saturday = (String) settings.get(Config.class.getName() + ".default.capacity.saturday");
    sunday = (String) settings.get(Config.class.getName() + ".default.capacity.sunday");
    weeksToDisplay = (String) settings.get(Config.class.getName() + ".default.weeks.to.display");
    displayMode = (String) settings.get(Config.class.getName() + ".default.display.mode");
    
    colorFine = (String) settings.get(Config.class.getName() + ".default.color.fine");
    colorLight = (String) settings.get(Config.class.getName() + ".default.color.light");
    colorMiddle = (String) settings.get(Config.class.getName() + ".default.color.middle");
    colorBad = (String) settings.get(Config.class.getName() + ".default.color.bad");
    
    threshold1 = (String) settings.get(Config.class.getName() + ".default.threshold.1");
    threshold2 = (String) settings.get(Config.class.getName() + ".default.threshold.2");
    threshold3 = (String) settings.get(Config.class.getName() + ".default.threshold.3");
    
    Double dMonday;
    Double dTuesday;
    Double dWednesday;
    Double dThursday;
    Double dFriday;
    Double dSaturday;
    Double dSunday;
    Integer iWeeksToDisplay;
    String iDisplayMode;
    String sColorFine;
    String sColorLight;
    String sColorMiddle;
    String sColorBad;
    int iThreshold1;
    int iThreshold2;
    int iThreshold3;
    
    // Example: a stored "7.5" gives 7.5, while a missing or empty value gives WEEKLY_CAPA[1],
    // which is 8.0.
    if (monday != null && !monday.isEmpty())
    {
        dMonday = Double.valueOf(monday);
    }
    else
    {
      dMonday = WEEKLY_CAPA[1];
    }
    
    if (tuesday != null && !tuesday.isEmpty())
    {
        dTuesday = Double.valueOf(tuesday);
    }
    else
    {
      dTuesday = WEEKLY_CAPA[2];
    }
    
    if (wednesday != null && !wednesday.isEmpty())
    {
        dWednesday = Double.valueOf(wednesday);
    }
    else
    {
      dWednesday = WEEKLY_CAPA[3];
    }
    
    if (thursday != null && !thursday.isEmpty())
    {
        dThursday = Double.valueOf(thursday);
    }
    else
    {
      dThursday = WEEKLY_CAPA[4];
    }

    if (friday != null && !friday.isEmpty())
    {
        dFriday = Double.valueOf(friday);
    }
    else
    {
      dFriday = WEEKLY_CAPA[5];
    }

    if (saturday != null && !saturday.isEmpty())
    {
        dSaturday = Double.valueOf(saturday);
    }
    else
    {
      // Saturday uses index 6 and Sunday index 0, so both default to 0.0.
      dSaturday = WEEKLY_CAPA[6];
    }

    if (sunday != null && !sunday.isEmpty())
    {
        dSunday = Double.valueOf(sunday);
    }
    else
    {
      dSunday = WEEKLY_CAPA[0];
    }

    if (weeksToDisplay != null && !weeksToDisplay.isEmpty())
    {
        iWeeksToDisplay = Integer.valueOf(weeksToDisplay);
    }
    else
    {
        // Without a stored value the week count comes from ResourcePlaningUtil.WEEKS_TO_SHOW.
        iWeeksToDisplay = ResourcePlaningUtil.WEEKS_TO_SHOW;
    }
    
    if (displayMode != null && !displayMode.isEmpty())
    {
        iDisplayMode = displayMode;
    }
    else
    {
        iDisplayMode = ResourcePlaningUtil.DISPLAY_MODE_WEEK;
    }
    
    if (colorFine != null && !colorFine.isEmpty())
    {
        sColorFine = colorFine;
    }
    else
    {
      // Default colors are the localized texts of these keys, used directly as color values.
      sColorFine = i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.default.color.fine");
    }
    if (colorLight != null && !colorLight.isEmpty())
    {
        sColorLight = colorLight;
    }
    else
    {
      sColorLight = i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.default.color.light");
    }
    if (colorMiddle != null && !colorMiddle.isEmpty())
    {
        sColorMiddle = colorMiddle;
    }
    else
    {
      sColorMiddle = i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.default.color.middle");
    }
    if (colorBad != null && !colorBad.isEmpty())
    {
        sColorBad = colorBad;
    }
    else
    {
      sColorBad = i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.default.color.bad");
    }
    
    
    if (threshold1 != null && !threshold1.isEmpty())
    {
        iThreshold1 = Integer.parseInt(threshold1);
    }
    else
    {
        // Default thresholds are i18n texts parsed as int, so each text must hold a plain integer
        // or parseInt throws.
        iThreshold1 = Integer.parseInt(i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.threshold.1"));
    }
    if (threshold2 != null && !threshold2.isEmpty())
    {
        iThreshold2 = Integer.parseInt(threshold2);
    }
    else
    {
        iThreshold2 = Integer.parseInt(i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.threshold.2"));
    }
    if (threshold3 != null && !threshold3.isEmpty())
    {
        iThreshold3 = Integer.parseInt(threshold3);
    }
    else
    {
        iThreshold3 = Integer.parseInt(i18nResolver.getText("naomi.templates.vm.jirarp.admin.board.threshold.3"));
    }
    
    config.setMondayValue(dMonday);
    config.setTuesdayValue(dTuesday);
    config.setWednesdayValue(dWednesday);
    config.setThursdayValue(dThursday);
    config.setFridayValue(dFriday);
    config.setSaturdayValue(dSaturday);
    config.setSundayValue(dSunday);
    config.setWeeksToDisplay(iWeeksToDisplay);
    config.setDisplayMode(iDisplayMode);
    config.setColorFine(sColorFine);
    config.setColorLight(sColorLight);
    config.setColorMiddle(sColorMiddle);
    config.setColorBad(sColorBad);
    config.setThreshold1(iThreshold1);
    config.setThreshold2(iThreshold2);
    config.setThreshold3(iThreshold3);
    
    return config;
  }
  
  @GET 
  @Path("configProperty/{property}")
  public Response getConfigProperty(@PathParam("property") String property)
  {
    // Returns the text from getProperty, which is "null" for a property that was never set.
    return Response.ok(getProperty(property)).build();
  }
  
  /**
   * Requires a system administrator; both the property name and the value come from the URL path
   * and are stored under the Config class name prefix.
   */
  @POST
  @Path("configProperty/{property}/{value}")
  public Response setConfigProperty(@Context HttpServletRequest request, @PathParam("property") String property, @PathParam("value") String value)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    if (userKey == null || !userManager.isSystemAdmin(userKey))
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    
    setProperty(property, value);
    return Response.noContent().build();
  }
  
  @GET 
  @Path("configUserProperty/{property}")
  public Response getConfigUserProperty(@Context HttpServletRequest request, @PathParam("property") String property)
  {
    // The property is looked up under the caller's user key, so an anonymous request, whose key is
    // null, throws on getStringValue().
    UserKey userKey = userManager.getRemoteUserKey(request);
    return Response.ok(getUserProperty(userKey.getStringValue(), property)).build();
  }
  
  /**
   * A void JAX-RS method answers with 204; the value is stored under the caller's user key, so the
   * request must be authenticated.
   */
  @POST
  @Path("configUserProperty/{property}/{value}")
  public void setConfigUserProperty(@Context HttpServletRequest request, @PathParam("property") String property, @PathParam("value") String value)
  {
    UserKey userKey = userManager.getRemoteUserKey(request);
    setUserProperty(userKey.getStringValue(), property, value);
  }
  
  @Override
  public String getProperty(final String property)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

    // Concatenating with "" turns an unset value into the text "null" rather than returning null.
    return settings.get(Config.class.getName() + "." + property) + "";
  }

  @Override
  public void setProperty(final String property, final String value)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

    settings.put(Config.class.getName() + "." + property, value);
  }
  
  /**
   * Keys have the form class name, dot, user id, dot, property; for example user "u1" and property
   * "p" give the Config class name followed by ".u1.p".
   */
  @Override
  public String getUserProperty(String userId, final String property)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

    return settings.get(Config.class.getName() + "." + userId + "." + property) + "";
  }
  
  @Override
  public void setUserProperty(String userId, final String property, final String value)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

    settings.put(Config.class.getName() + "." + userId + "." + property, value);
  }
  

  /**
   * Uses the same key as save and getCapacityConfigValues but has no fallback: an unset color
   * comes back as the text "null".
   */
  @Override
  public String getDefaultColorFine()
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".default.color.fine") + "";
  }
  
  @Override
  public void setDefaultColorFine(String color)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".default.color.fine", color);
  }
  
  @Override
  public String getDefaultColorLight()
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".default.color.light") + "";
  }
  
  @Override
  public void setDefaultColorLight(String color)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".default.color.light", color);
  }
  
  @Override
  public String getDefaultColorMiddle()
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".default.color.middle") + "";
  }
  
  @Override
  public void setDefaultColorMiddle(String color)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".default.color.middle", color);
  }
  
  @Override
  public String getDefaultColorBad()
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".default.color.bad") + "";
  }
  
  @Override
  public void setDefaultColorBad(String color)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".default.color.bad", color);
  }
  
  /**
   * Filter strings are stored per id under one prefix per filter kind; reset blanks all four kinds
   * for each resource through the matching setters.
   */
  @Override
  public String getCapacityFilterString(String userId)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".capacity.filter." + userId) + "";
  }
  
  @Override
  public void setCapacityFilterString(String userId, String filter)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".capacity.filter." + userId, filter);
  }
  
  @Override
  public String getAbsenceFilterString(String userId)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".absence.filter." + userId) + "";
  }
  
  @Override
  public void setAbsenceFilterString(String userId, String filter)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".absence.filter." + userId, filter);
  }
  
  @Override
  public String getPlanResourceFilterString(String userId)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".plan.resource.filter." + userId) + "";
  }
  
  @Override
  public void setPlanResourceFilterString(String userId, String filter)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".plan.resource.filter." + userId, filter);
  }
  
  @Override
  public String getPlanProjectFilterString(String userId)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    return settings.get(Config.class.getName() + ".plan.project.filter." + userId) + "";
  }
  
  @Override
  public void setPlanProjectFilterString(String userId, String filter)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    settings.put(Config.class.getName() + ".plan.project.filter." + userId, filter);
  }
  
  /**
   * Resolves the field named DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_ plus number to its key text,
   * then reads that key. Example: 1 resolves to "default.analytics.difference.threshold.1". A
   * number with no matching field makes the lookup return null, and that null is concatenated into
   * the settings key.
   */
  public Integer getAnalyticsThreshold(int number)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    String thresholdPrefix = "DEFAULT_ANALYTICS_DIFFERENCE_THRESHOLD_";
    // get name of static variable
    String thresholdVariable = getStaticStringValue(thresholdPrefix + number);
    
    // getting threshold value from plugin configuration
    Object threshold = settings.get(Config.class.getName() + thresholdVariable);

    // threshold not set
    if (threshold == null)
    {
      // With nothing stored, the i18n text of the same key is the default and must parse as an
      // integer.
      return Integer.valueOf(i18nResolver.getText(thresholdVariable));
    }
    // A stored value must be a String holding an integer, or the cast or valueOf throws.
    return Integer.valueOf((String) threshold);
  }
  
  /**
   * Same lookup as getAnalyticsThreshold, using the DEFAULT_ANALYTICS_DIFFERENCE_COLOR_ fields; an
   * unset color falls back to the i18n text of its key.
   */
  public String getAnalyticsColor(int number)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    String colorPrefix = "DEFAULT_ANALYTICS_DIFFERENCE_COLOR_";
    // get name of static variable
    String colorVariable = getStaticStringValue(colorPrefix + number);
    
    // getting color value from plugin configuration
    Object color = settings.get(Config.class.getName() + colorVariable);

    // color not set
    if (color == null)
    {
      return i18nResolver.getText(colorVariable);
    }
    return (String) color;
  }
  
  /**
   * Same lookup pattern over the DEFAULT_ANALYTICS_FONT_COLOR_ fields; numbers 0 to 3 each have a
   * field.
   */
  public String getAnalyticsFontColor(int number)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    String colorPrefix = "DEFAULT_ANALYTICS_FONT_COLOR_";
    // get name of static variable
    String colorVariable = getStaticStringValue(colorPrefix + number);
    
    // getting color value from plugin configuration
    Object color = settings.get(Config.class.getName() + colorVariable);

    // color not set
    if (color == null)
    {
      return i18nResolver.getText(colorVariable);
    }
    return (String) color;
  }
  
  /**
   * Maps logged against assigned effort to one of four colors via the percentage deviation. Both
   * arguments must be non-null, since comparing them with 0.0 unboxes them.
   */
  @Override
  public String calculateAnalyticsBackgroundColor(Double assignmentValue, Double loggedValue)
  {
    // Zero assignment is rewritten to avoid dividing by zero: both zero becomes 1 and 1, a 0%
    // deviation, and zero assigned with something logged becomes 1 and 2, a 100% deviation.
    if (assignmentValue == 0.0 && loggedValue == 0.0)
    {
      assignmentValue = 1.0;
      loggedValue = 1.0;
    }
    if (assignmentValue == 0.0 && loggedValue != 0.0)
    {
      assignmentValue = 1.0;
      loggedValue = 2.0;
    }
    
    Double difference = loggedValue - assignmentValue;
    
    // difference in percent of the assigned value
    Double relativeDifference = (difference / assignmentValue) * 100d;
    
    // getting low border
    Integer threshold0 = getAnalyticsThreshold(0);
    // Bands are up to threshold0, above threshold0 up to threshold1, above threshold1 up to
    // threshold2, and above threshold2 for color 3. They assume the thresholds ascend; each
    // threshold is read from settings again on every call.
    if (relativeDifference <= threshold0)
    {
      return getAnalyticsColor(0);
    }
    
    // getting medium border
    Integer threshold1 = getAnalyticsThreshold(1);
    if (relativeDifference > threshold0 && relativeDifference <= threshold1)
    {
      return getAnalyticsColor(1);
    }
    
    // getting high border
    Integer threshold2 = getAnalyticsThreshold(2);
    if (relativeDifference > threshold1 && relativeDifference <= threshold2)
    {
      return getAnalyticsColor(2);
    }
    
    // return danger color
    return getAnalyticsColor(3);
  }
  
  /**
   * Uses the same zero handling and bands as calculateAnalyticsBackgroundColor but returns the
   * font color for the chosen band.
   */
  @Override
  public String calculateAnalyticsFontColor(Double assignmentValue, Double loggedValue)
  {
    if (assignmentValue == 0.0 && loggedValue == 0.0)
    {
      assignmentValue = 1.0;
      loggedValue = 1.0;
    }
    if (assignmentValue == 0.0 && loggedValue != 0.0)
    {
      assignmentValue = 1.0;
      loggedValue = 2.0;
    }
    
    Double difference = loggedValue - assignmentValue;
    
    // difference in percent of the assigned value
    Double relativeDifference = (difference / assignmentValue) * 100d;
    
    // getting low border
    Integer threshold0 = getAnalyticsThreshold(0);
    if (relativeDifference <= threshold0)
    {
      return getAnalyticsFontColor(0);
    }
    
    // getting medium border
    Integer threshold1 = getAnalyticsThreshold(1);
    if (relativeDifference > threshold0 && relativeDifference <= threshold1)
    {
      return getAnalyticsFontColor(1);
    }
    
    // getting high border
    Integer threshold2 = getAnalyticsThreshold(2);
    if (relativeDifference > threshold1 && relativeDifference <= threshold2)
    {
      return getAnalyticsFontColor(2);
    }
    
    // return danger color
    return getAnalyticsFontColor(3);
  }
  
  // method to get the value of a String field of this class by its name
  public String getStaticStringValue(String name)
  {
    // Builds a fresh map from field name to value for every String field declared on this class on
    // each call, then looks up name. A name with no such field, or a field holding null, gives
    // null. Example: "DEFAULT_ANALYTICS_DIFFERENCE_COLOR_2" gives
    // "default.analytics.difference.color.2".
    Map<String, String> fields = new HashMap<String, String>();
    
    for(Field f : ConfigResourceService.class.getDeclaredFields()) 
    {
        if(f.getType().equals(String.class)) 
        {
            // setAccessible lets private fields be read as well; f.get(this) also works for static
            // fields, where the instance argument is ignored.
            f.setAccessible(true);
            String value = null;
            try
            {
              value = (String) f.get(this);
            }
            catch (IllegalArgumentException e)
            {
              // A reflective failure is only printed; value stays null and the field is left out
              // of the map.
              e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
              e.printStackTrace();
            }
            if(value != null) 
            {
                fields.put(f.getName(), value);
            }
        }
    }
    
    return fields.get(name);
  }

  /**
   * Returns the stored number format or, when none is stored, the i18n text of
   * DEFAULT_ANALYTICS_NUMBER_FORMAT; an empty stored string is returned as is.
   */
  @Override
  public String getAnalyticsNumberFormat()
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    
    String persistedFormat = (String) settings.get(Config.class.getName() + DEFAULT_ANALYTICS_NUMBER_FORMAT);
    if (persistedFormat == null)
    {
      return i18nResolver.getText(DEFAULT_ANALYTICS_NUMBER_FORMAT);
    }
    else
    {
      return persistedFormat;
    }
  }

  @Override
  public void setAnalyticsNumberFormat(String format)
  {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    
    // The key is the Config class name followed directly by the constant, the same text
    // getAnalyticsNumberFormat reads.
    settings.put(Config.class.getName() + DEFAULT_ANALYTICS_NUMBER_FORMAT, format);
  }
}
