import com.galsarex.open.client.helper.GalsaRexOpenApiSettings;
import com.galsarex.open.client.helper.UsageHelper;
import com.galsarex.usagemetering.client.model.Usage;

/**
 * Sends each productCode:quantity pair as a usage stamped with the current time, then exits;
 * UsageHelper's exit hook waits for the calls still in flight.
 * Arguments: API_ADDRESS APP_ID APP_SECRET productCode:quantity...
 */
public class SendUsages {

    /**
     * An argument without ":" fails at pair[1], and "p:3:x" keeps only "3". A quantity that is not
     * a number throws and skips the remaining arguments.
     */
    public static void main(String[] args) {
        UsageHelper usageHelper = new UsageHelper(new GalsaRexOpenApiSettings(args[0], args[1], args[2]));
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split(":");
            Usage usage = new Usage();
            usage.setProductCode(pair[0]);
            usage.setQuantity(Long.parseLong(pair[1]));
            usage.setTimestamp(System.currentTimeMillis());
            usageHelper.sendUsages(usage);
        }
        System.exit(0);
    }

}
