package unnamed;

/**
 * Attachment file types. getConversion gives the status an attachment of that type takes:
 * "original" when the phone shows the file as it is, "txt" when it is read as converted text,
 * "unsurport" otherwise. mapType gives the type the file is sent as: the type itself for
 * "original", else "-" and the conversion.
 */
public final class ContentTypeMapper {
    private static final String[] TYPES = {"txt", "jpg", "jpeg", "gif", "png", "bmp",
        "doc", "xls", "ppt", "pdf", "htm", "html"};
    private static final String[] CONVERSIONS = {"original", "original", "original", "original",
        "original", "original", "txt", "txt", "txt", "txt", "txt", "txt"};

    public final String getConversion(String fileType) {
        if (fileType != null) {
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i].equalsIgnoreCase(fileType)) {
                    return CONVERSIONS[i];
                }
            }
        }
        return "unsurport";
    }

    public final String mapType(String fileType) {
        String conversion = getConversion(fileType);
        if (conversion.equals("original")) {
            return fileType.toLowerCase();
        }
        return "-" + conversion;
    }
}
