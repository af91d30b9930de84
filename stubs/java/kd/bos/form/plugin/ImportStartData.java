// Stand-in for the import start data: only its import-type enum is used.
package kd.bos.form.plugin;

public class ImportStartData {

    public enum ImportStartTypeEnum {
        NEW("new");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
