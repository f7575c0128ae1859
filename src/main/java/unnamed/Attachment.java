/*
 * Holds one mail attachment's metadata (title, file id, file name, size, file type, conversion
 * status and a local base path) plus a packed flags byte. Bit 0 of flags marks the attachment
 * unavailable and bits 1-2 hold a status code, which AttachmentListScreen reads to choose between
 * downloading, opening, saving and alerts.
 */
package unnamed;

public final class Attachment {
   private String title = "";
   private String fileId = "";
   private String fileName = "";
   private int size;
   private String fileType = "";
   private String status = "";
   // bit 0: unavailable flag, bits 1-2: status code
   private byte flags;
   private Attachment parent = null;
   private String basePath = "";

   public Attachment () {
      // Starts with bit 0 set, so a new attachment reports isAvailable false; setStatusCode keeps
      // bit 0, so only setFlags can clear it.
      this.flags = 1;
      this.basePath = "/phone/PushMail/";
   }

   public final void setTitle (String title) {
      this.title = title;
   }

   public final void setFileId (String fileId) {
      this.fileId = fileId;
   }

   public final void setFileName (String fileName) {
      this.fileName = fileName;
   }

   public final void setFileType (String fileType) {
      this.fileType = fileType;
   }

   public final void setStatus (String status) {
      this.status = status;
   }

   public final void markUnavailable (boolean value) {
      this.flags = (byte)(this.flags | 1);
   }

   public final void setStatusCode (byte code) {
      // Mask 249 clears bits 1-2 and keeps every other bit, then ORs in code: flags 1 with code 4
      // gives 5, so getStatusCode returns 4 and isAvailable stays false.
      this.flags = (byte)(this.flags & 249 | code);
   }

    public final void setSize(int size) {
        this.size = size;
    }

   public final void setBasePath (String basePath) {
      this.basePath = basePath;
   }
   
   public final void setFlags (byte flags) {
      this.flags = flags;
   }
   
   public final String getTitle () {
      return this.title;
   }

   public final String getFileId () {
      return this.fileId;
   }

   public final String getFileName () {
      return this.fileName;
   }

   public final int getSize () {
      return this.size;
   }

   public final String getFileType () {
      return this.fileType;
   }

   public final String getStatus () {
      return this.status;
   }

   public final boolean isAvailable () {
      // True only when bit 0 is clear.
      return ( this.flags & 1) != 1;
   }

   public final byte getStatusCode () {
      // Returns the bits in place, not shifted down, which is why callers compare against 0, 2, 4
      // and 6.
      return (byte)( this.flags & 6);
   }

   public final String getBasePath () {
      return this.basePath;
   }

   public final byte getFlags () {
      return this.flags;
   }
}
