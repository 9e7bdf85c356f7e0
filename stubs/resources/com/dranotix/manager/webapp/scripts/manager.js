/* Stand-in for the manager's page script. */
function windowOpen(url, resizable, width, height, name)
{
	return window.open(url, name, "width=" + width + ",height=" + height + ",resizable=" + (resizable ? "yes" : "no"));
}
