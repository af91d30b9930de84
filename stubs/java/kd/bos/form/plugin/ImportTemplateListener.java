// Stand-in for the import-template listener: fills the template's drop-down values before download.
package kd.bos.form.plugin;

public interface ImportTemplateListener {

    void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt);
}
