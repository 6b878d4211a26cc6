/**
 * Splits itemCount items into pages of pageSize, kept as a six-byte record: 1 current page, 2 page
 * size, 3 page count, 4 last-page size, 5 item count. For example, 25 items in pages of 10 gives 3
 * pages, the last holding 5, which currentPageSize returns on the final page.
 */
public final class Paginator {

   private byte[] pageData;

   public Paginator(int itemCount, int pageSize) {
      this.computePages(itemCount, pageSize);
   }

   private void computePages(int itemCount, int pageSize) {
      this.pageData = new byte[6];
      this.pageData[5] = (byte) itemCount;
      this.pageData[0] = 0;
      this.pageData[1] = 0;
      byte pageCount = (byte)(itemCount / pageSize);
	  if(itemCount % pageSize != 0){
         pageCount++;
      }
      this.pageData[3] = pageCount;
      this.pageData[2] = (byte)pageSize;
      byte lastPageSize = (byte)(itemCount % pageSize);
	  if(itemCount != 0 && itemCount % pageSize == 0){
		lastPageSize = this.pageData[2];
	  }
      this.pageData[4] = lastPageSize;
   }

   public final byte currentPageSize() {
      return this.pageData[1] >= this.pageData[3] - 1? this.pageData[4] : this.pageData[2];
   }
}
