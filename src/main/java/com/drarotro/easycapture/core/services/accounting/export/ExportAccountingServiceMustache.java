/*
 * Renders a bundle of accounting entries as text through the Mustache template stored in an export
 * template. export builds a nested scope: bundle values, then a list of entry maps, each holding a
 * list of line maps. It then compiles the template text and writes the result into a string. Dates
 * use the configured pattern, and amounts are rounded to the shared number of decimals with the
 * configured separator. getVariablesToBind exposes the names the scope can hold.
 */
package com.drarotro.easycapture.core.services.accounting.export;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.configuration.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.LineAccountEntry;
import com.drarotro.easycapture.core.accounting.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.github.mustachejava.DefaultMustacheFactory;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a bundle's entries through an export template's Mustache text. Values are written as they
 * are (no HTML escaping); dates and amounts follow the accounting configuration.
 */
public class ExportAccountingServiceMustache {

    /**
     * Bundle variables, then "entries" with its entry variables, then "lines" with its line variables.
     */
    private static final List<String> VARIABLES_TO_BIND = Arrays.asList("bundleId", "buyerID", "exportDate", "ledgerCode",
            "ledgerName", "ledgerType", "periodStartDate", "periodEndDate", "entries", "entryId", "documentBeanId", "entryDate",
            "lines", "account", "label", "debit", "credit", "vat");

    private final AccountingConfigurationService configurationService;

    @Inject
    public ExportAccountingServiceMustache(final AccountingConfigurationService pConfigurationService) {
        this.configurationService = pConfigurationService;
    }

    public List<String> getVariablesToBind() {
        return VARIABLES_TO_BIND;
    }

    public String export(final AccountEntryBundle pBundle, final AccountingExportTemplate pTemplate) {
        GeneralAccountingConfiguration configuration = configurationService.getConfig();
        // When no configuration is stored, the default configuration supplies the date pattern and
        // the decimal separator.
        if (configuration == null) {
            configuration = configurationService.getDefaultConfig();
        }
        // A new formatter is created on each call, so concurrent exports never share one
        // SimpleDateFormat, which is not thread-safe.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(configuration.getDateFormat());
        final String decimalSeparator = configuration.getDecimalSeparator();
        // The number of decimals comes from the application-wide shared settings, not from the
        // accounting configuration.
        final int nbDecimal = SharedVariables.getInstance().getNbDecimal();

        final Map<String, Object> scope = new HashMap<>();
        scope.put("bundleId", pBundle.getId());
        scope.put("buyerID", pBundle.getBuyerID());
        scope.put("exportDate", format(dateFormat, new Date()));
        final Ledger ledger = pBundle.getLedger();
        // Without a ledger, the three ledger keys are absent from the scope, so Mustache renders
        // them as empty text and skips their sections.
        if (ledger != null) {
            scope.put("ledgerCode", ledger.getCode());
            scope.put("ledgerName", ledger.getName());
            scope.put("ledgerType", ledger.getLedgerType());
        }
        final FinancialPeriod period = pBundle.getFinancialPeriod();
        if (period != null) {
            scope.put("periodStartDate", format(dateFormat, period.getStartDate()));
            scope.put("periodEndDate", format(dateFormat, period.getEndDate()));
        }
        final List<Map<String, Object>> entries = new ArrayList<>();
        // Each entry becomes a map in the "entries" list, which a {{#entries}} section iterates.
        // Names not found in an entry or line map resolve from the enclosing scope, so bundle
        // values stay usable inside the loops.
        for (AccountEntry entry : pBundle.getAccountEntries()) {
            final Map<String, Object> entryScope = new HashMap<>();
            entryScope.put("entryId", entry.getId());
            entryScope.put("documentBeanId", entry.getDocumentBeanId());
            entryScope.put("entryDate", format(dateFormat, entry.getDate()));
            final List<Map<String, Object>> lines = new ArrayList<>();
            for (LineAccountEntry line : entry.getLineAccountEntries()) {
                final Map<String, Object> lineScope = new HashMap<>();
                lineScope.put("account", line.getAccount());
                lineScope.put("label", line.getLabel());
                lineScope.put("debit", format(line.getDebit(), nbDecimal, decimalSeparator));
                lineScope.put("credit", format(line.getCredit(), nbDecimal, decimalSeparator));
                lineScope.put("vat", line.isVat());
                lines.add(lineScope);
            }
            entryScope.put("lines", lines);
            entries.add(entryScope);
        }
        scope.put("entries", entries);

        final StringWriter writer = new StringWriter();
        // Overriding encode writes each value as it is, in place of the factory's HTML escaping,
        // so characters such as & or < reach the export unchanged. The writer's IOException is
        // wrapped unchecked because encode cannot throw a checked exception.
        new DefaultMustacheFactory() {
            @Override
            public void encode(final String pValue, final Writer pWriter) {
                try {
                    pWriter.write(pValue);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }.compile(new StringReader(pTemplate.getTemplate()), "export").execute(writer, scope);
        return writer.toString();
    }

    private static String format(final SimpleDateFormat pDateFormat, final Date pDate) {
        // A null date gives an empty string, so missing dates render blank instead of failing the
        // export.
        return pDate != null ? pDateFormat.format(pDate) : "";
    }

    private static String format(final double pAmount, final int pNbDecimal, final String pDecimalSeparator) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 12.345 stays
        // 12.345, and HALF_UP at 2 decimals gives 12.35. toPlainString avoids exponent notation,
        // and with separator "," the result is "12,35". With 0 decimals, 2.5 becomes "3".
        return BigDecimal.valueOf(pAmount).setScale(pNbDecimal, RoundingMode.HALF_UP).toPlainString().replace(".", pDecimalSeparator);
    }
}
